/*
 * Handles Firebase pushes for incoming voice calls. register asks the backend for push state,
 * caches the Firebase options it returns, initialises Firebase through bootstrap and fetches a
 * token. registerToken then sends that token with a persistent device id and records whether the
 * server registered it. onMessageReceived accepts only call pushes for the signed-in user that end
 * within 90 s: it either shows a ringing call notification tagged by call id or records a clear
 * and cancels it. disable resets the registered flag and cancels call notifications.
 */
package cm.deltad.gazici;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class VoicePushService extends FirebaseMessagingService {
  private static final String PREFS = "gaz_voice_push";
  private static final String CHANNEL = "gaz_voice_push_calls";

  /**
   * Generated once and written with commit, so every later call and every restart gets the same
   * id.
   */
  static synchronized String deviceId(@NonNull Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    String value = prefs.getString("device", null);
    if (value == null) {
      value = UUID.randomUUID().toString();
      prefs.edit().putString("device", value).commit();
    }
    return value;
  }

  static boolean ready(@NonNull Context context) {
    // Becomes true only after registerToken records the server's answer.
    return context.getSharedPreferences(PREFS, MODE_PRIVATE)
      .getBoolean("registered", false);
  }

  static void disable(@NonNull Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    String lastCall = prefs.getString("lastCall", null);
    prefs.edit().putBoolean("registered", false).apply();
    NotificationManager manager =
      (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels both the untagged id and the last tagged call, because onMessageReceived tags call
    // notifications with the call id.
    manager.cancel(22003);
    if (lastCall != null) manager.cancel(lastCall, 22003);
  }

  static synchronized void bootstrap(@NonNull Context context) {
    // Does nothing when a FirebaseApp already exists, so options cached later apply only to a
    // later bootstrap in a new process.
    if (!FirebaseApp.getApps(context).isEmpty()) return;
    try {
      SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
      String serialized = prefs.getString("sdk", null);
      if (serialized == null) {
        // With no cached options, the default configuration resources are used. If there are none,
        // no app exists afterwards and register disables push.
        FirebaseApp.initializeApp(context);
        return;
      }
      JSONObject value = new JSONObject(serialized);
      FirebaseOptions options = new FirebaseOptions.Builder()
        .setProjectId(value.getString("projectId"))
        .setApplicationId(value.getString("applicationId"))
        .setApiKey(value.getString("apiKey"))
        .setGcmSenderId(value.getString("senderId")).build();
      FirebaseApp.initializeApp(context, options);
    } catch (Exception ignored) {
      // Malformed cached options or a missing field end up here, and push is disabled.
      disable(context);
    }
  }

  static void register(@NonNull Context context) {
    Context appContext = context.getApplicationContext();
    new Thread(() -> {
      try {
        // Runs on its own thread because it makes network requests. Without a session or with
        // notifications off, it returns and leaves the registration unchanged.
        JSONObject session = VoiceReceiverService.freshSession(appContext);
        if (session == null || !VoiceReceiverService.notifications(appContext)) return;
        JSONObject state = VoiceReceiverService.request("/functions/v1/voice-receiver",
          new JSONObject().put("action", "state"), session.getString("apiKey"),
          session.getString("accessToken"));
        if (!state.optBoolean("pushConfigured")) { disable(appContext); return; }
        JSONObject sdk = state.optJSONObject("firebaseAndroid");
        if (sdk != null) {
          // Written with commit before bootstrap so the options are saved when bootstrap reads
          // them.
          appContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("sdk", sdk.toString()).commit();
        }
        bootstrap(appContext);
        if (FirebaseApp.getApps(appContext).isEmpty()) { disable(appContext); return; }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // The token arrives asynchronously, and registerToken does its network work on its own
        // thread.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
          registerToken(appContext, token));
      } catch (Exception ignored) {
        disable(appContext);
      }
    }, "gaz-voice-push-config").start();
  }

  private static void registerToken(@NonNull Context context, @NonNull String token) {
    new Thread(() -> {
      try {
        JSONObject session = VoiceReceiverService.freshSession(context);
        if (session == null || !VoiceReceiverService.notifications(context)) return;
        JSONObject response = VoiceReceiverService.request(
          "/functions/v1/voice-receiver", new JSONObject().put("action", "register")
            .put("deviceId", deviceId(context)).put("token", token)
            .put("projectId", FirebaseApp.getInstance().getOptions().getProjectId()),
          session.getString("apiKey"), session.getString("accessToken"));
        // Under the VoiceReceiverService class lock, this re-reads the session and drops the
        // answer if the user changed or signed out during the request.
        synchronized (VoiceReceiverService.class) {
          JSONObject current = VoiceReceiverService.session(context);
          if (current == null || !current.getString("userId").equals(session.getString("userId"))) return;
          context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putBoolean("registered", response.optBoolean("registered", false)).apply();
          if (response.optBoolean("registered", false)) {
            // A successful registration stops VoiceReceiverService.
            context.stopService(new Intent(context, VoiceReceiverService.class));
          }
        }
      } catch (Exception ignored) {
        disable(context);
      }
    }, "gaz-voice-push-register").start();
  }

  @Override
  public void onNewToken(@NonNull String token) {
    // Firebase delivers refreshed tokens here, and each one is registered again for the current
    // session.
    registerToken(this, token);
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage message) {
    try {
      Map<String, String> data = message.getData();
      String kind = data.get("kind");
      if (!"voice_call".equals(kind) && !"voice_call_clear".equals(kind)) return;
      JSONObject session = VoiceReceiverService.session(this);
      // The push is ignored unless it is addressed to the signed-in user.
      if (session == null || !session.getString("userId").equals(data.get("recipient_id"))) return;
      String id = data.get("call_id");
      // The call id is used as the notification tag and inside the "cleared:" key, so it must be
      // 36 characters of hex digits and hyphens.
      if (id == null || !id.matches("[0-9a-f-]{36}")) return;
      long end = VoiceReceiverService.parseTime(data.get("expires_at")) - System.currentTimeMillis();
      // Only calls that end within the next 90 s are handled. For example, expires_at 30 s ahead
      // gives end = 30,000 ms, which later becomes the notification timeout.
      if (end <= 0 || end > 90_000L) return;
      NotificationManager manager =
        (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      String cleared = "cleared:" + id;
      if ("voice_call_clear".equals(kind)) {
        // Remember the cleared call for a while so a late call push does not ring again.
        SharedPreferences.Editor edit = prefs.edit();
        long now = System.currentTimeMillis();
        // Each clear also prunes older "cleared:" markers whose time has passed.
        for (String key : prefs.getAll().keySet()) {
          if (key.startsWith("cleared:") && prefs.getLong(key, 0L) < now) edit.remove(key);
        }
        // The marker lasts 90,000 ms, the longest end a call push may carry.
        edit.putLong(cleared, now + 90_000L).commit();
        manager.cancel(id, 22003);
        return;
      }
      // Does not ring when notifications are off or when VoiceReceiverService.visible is set.
      if (!VoiceReceiverService.notifications(this) || VoiceReceiverService.visible) return;
      if (prefs.getLong(cleared, 0L) > System.currentTimeMillis()) return;
      String older = prefs.getString("lastCall", null);
      // Only one call rings at a time: a different earlier call's notification is cancelled first.
      if (older != null && !older.equals(id)) manager.cancel(older, 22003);
      prefs.edit().putString("lastCall", id).apply();
      // From Android O onward, sound and vibration belong to the channel, so the ringtone is set
      // on the channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
          "Appels entrants Gaz Ici", NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes attributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attributes);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
      }
      Intent open = new Intent(this, MainActivity.class)
        .putExtra("gazVoiceCall", true)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Uses a fixed request code with FLAG_UPDATE_CURRENT, so each new call updates the same
      // PendingIntent. Tapping the notification and the action both open MainActivity.
      PendingIntent pending = PendingIntent.getActivity(this, 22003, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Appel entrant Gaz Ici")
        .setContentText("Un client appelle votre dépôt.")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pending)
        .addAction(android.R.drawable.sym_call_incoming, "Répondre dans Gaz Ici", pending)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setTimeoutAfter(end).setAutoCancel(true).build();
      // FLAG_INSISTENT repeats the sound until the notification is opened, cancelled or times out
      // after end.
      notification.flags |= Notification.FLAG_INSISTENT;
      // Tagging with the call id lets a later clear push cancel exactly this notification.
      manager.notify(id, 22003, notification);
    } catch (Exception ignored) {}
  }
}
