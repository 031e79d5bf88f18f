// Stand-in for the backend, the Supabase project at stock-alerts.example: an HTTPS server on
// 127.0.0.1:443 doing the work of the two endpoints that the app calls. Its public members are the
// host's part: what the backend's other clients would write.
package backend;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
  public static final String API_KEY = "sb_publishable_gazici";
  /** Whether the project has push; "state" then hands its Android config on. */
  public static volatile boolean pushConfigured = true;
  /** What the host does once, while the next device registration is served. */
  public static volatile Meanwhile duringRegister;
  private static HttpsServer server;
  private static long lastStamp;
  private static final Map<String, Map<String, JSONObject>> alerts = new HashMap<>();
  private static final Map<String, String> users = new HashMap<>();
  private static final Map<String, JSONObject> devices = new HashMap<>();

  public interface Meanwhile {
    void run() throws Exception;
  }

  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/rest/v1/rpc/poll_gas_alert_device", Backend::serve);
    server.createContext("/functions/v1/voice-receiver", Backend::serve);
    server.start();
  }

  private static void serve(HttpExchange exchange) throws IOException {
    int status = 401;
    String answer = "{}";
    try (InputStream in = exchange.getRequestBody()) {
      JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      boolean publishable = String.valueOf(exchange.getRequestHeaders().getFirst("apikey")).startsWith("sb_publishable_");
      String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
      synchronized (Backend.class) {
        if (publishable && exchange.getHttpContext().getPath().endsWith("poll_gas_alert_device")) {
          Map<String, JSONObject> device = alerts.get(body.getString("p_token"));
          status = 404;
          if (device != null) {
            answer = new JSONArray(device.values()).toString();
            status = 200;
          }
        } else if (publishable && users.containsKey(bearer)) {
          answer = voice(users.get(bearer), body);
          status = 200;
        }
      }
    } catch (Exception e) {
      status = 400;
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The voice-receiver function: "state" of push, and "register" of this user's device. */
  private static String voice(String user, JSONObject body) throws Exception {
    String action = body.getString("action");
    if (action.equals("state")) {
      JSONObject state = new JSONObject().put("pushConfigured", pushConfigured);
      if (pushConfigured) state.put("firebaseAndroid", new JSONObject().put("projectId", "gaz-ici")
        .put("applicationId", "1:730:android:gazici").put("apiKey", "gaz-ici-push").put("senderId", "730"));
      return state.toString();
    }
    if (!action.equals("register") || !body.has("deviceId") || !body.has("token")) throw new JSONException(action);
    Meanwhile meanwhile = duringRegister;
    duringRegister = null;
    if (meanwhile != null) meanwhile.run();
    devices.put(user, body);
    return "{\"registered\":true}";
  }

  /** Adds an alert for a device token, which makes the device known; answers the alert's id. */
  public static synchronized String addAlert(String deviceToken, String brand, double bottleSizeKg, int radiusKm) throws JSONException {
    String id = UUID.randomUUID().toString();
    alerts.computeIfAbsent(deviceToken, token -> new LinkedHashMap<>()).put(id, new JSONObject().put("id", id)
      .put("notified_at", stamp(0)).put("brand_name", brand).put("bottle_size_kg", bottleSizeKg).put("radius_km", radiusKm));
    return id;
  }

  /** The alert is notified again: it gets a new notified_at. */
  public static synchronized void notifyAgain(String deviceToken, String id) throws JSONException {
    alerts.get(deviceToken).get(id).put("notified_at", stamp(0));
  }

  /** Signs a user in: answers the session that the web app hands to VoiceReceiver.start. */
  public static synchronized JSONObject signIn(String userId) throws JSONException {
    String accessToken = UUID.randomUUID().toString();
    users.put(accessToken, userId);
    return new JSONObject().put("apiKey", API_KEY).put("accessToken", accessToken).put("userId", userId)
      .put("expiresAt", System.currentTimeMillis() / 1000 + 3600);
  }

  /** What the user's device registered (deviceId, token, projectId), or null. */
  public static synchronized JSONObject device(String userId) {
    return devices.get(userId);
  }

  /** A customer calls the user: the push to the user's registered token, or null without one. */
  public static synchronized RemoteMessage call(String userId) {
    if (!devices.containsKey(userId)) return null;
    return push("voice_call", userId, UUID.randomUUID().toString());
  }

  /** The call is over: the push that clears it. */
  public static synchronized RemoteMessage clearCall(String userId, String callId) {
    return push("voice_call_clear", userId, callId);
  }

  private static RemoteMessage push(String kind, String userId, String callId) {
    Map<String, String> data = new HashMap<>();
    data.put("kind", kind);
    data.put("recipient_id", userId);
    data.put("call_id", callId);
    data.put("expires_at", stamp(System.currentTimeMillis() + 60_000L));
    return new RemoteMessage(data);
  }

  /** A time as the database writes it; 0 is now, and no two "now"s are the same. */
  private static String stamp(long time) {
    if (time == 0) time = lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000+00:00'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }
}
