package cm.deltad.gazici;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the voice session that the web app handed over and the backend calls made with it.
 * VoicePushService stops this service once push is registered.
 */
public class VoiceReceiverService extends Service {
  private static final String PREFS = "gaz_voice_receiver";
  private static final Pattern TIME =
    Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d+))?(Z|[+-]\\d\\d:\\d\\d)");
  /** True while MainActivity is in the foreground, where a call does not ring. */
  static volatile boolean visible;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** The stored session (apiKey, accessToken, userId, expiresAt in epoch seconds), or null. */
  static synchronized JSONObject session(Context context) {
    String value = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("session", null);
    try {
      return value == null ? null : new JSONObject(value);
    } catch (JSONException e) {
      return null;
    }
  }

  /** Stores the session, or drops it when it is null. */
  static synchronized void session(Context context, JSONObject session) {
    SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, MODE_PRIVATE).edit();
    (session == null ? edit.remove("session") : edit.putString("session", session.toString())).commit();
  }

  /** The session while its access token stays valid for more than a minute, else null. */
  static JSONObject freshSession(Context context) {
    JSONObject session = session(context);
    if (session == null || session.optLong("expiresAt") * 1000 <= System.currentTimeMillis() + 60_000L) return null;
    return session;
  }

  static boolean notifications(Context context) {
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
    return nm != null && nm.areNotificationsEnabled();
  }

  /** POSTs the body to the backend as the signed-in user; any status but 200 throws. */
  static JSONObject request(String path, JSONObject body, String apiKey, String accessToken) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection)new URL("https://stock-alerts.example" + path).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setRequestProperty("apikey", apiKey);
      connection.setRequestProperty("Authorization", "Bearer " + accessToken);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      try (OutputStream os = connection.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
      try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
        byte[] temp = new byte[4096];
        int size;
        while ((size = stream.read(temp)) != -1) buffer.write(temp, 0, size);
        return new JSONObject(buffer.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }

  /** The server's ISO-8601 times to epoch milliseconds; java.time needs API 26. */
  static long parseTime(String value) throws ParseException {
    Matcher parts = TIME.matcher(value);
    if (!parts.matches()) throw new ParseException(value, 0);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("Z".equals(parts.group(3)) ? "UTC" : "GMT" + parts.group(3)));
    long millis = parts.group(2) == null ? 0 : Long.parseLong((parts.group(2) + "00").substring(0, 3));
    return format.parse(parts.group(1)).getTime() + millis;
  }
}
