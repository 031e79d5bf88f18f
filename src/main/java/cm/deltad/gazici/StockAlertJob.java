/*
 * Polls a remote RPC for gas stock alerts with an encrypted device token and posts one
 * notification for each new alert. store encrypts the token under an AES-GCM key in the Android
 * keystore and saves it with the API key, user id and a seven-day expiry. poll decrypts the token,
 * posts it, reads a JSON array and uses "seen:" entries to skip alerts it already showed. clear
 * removes the configuration and the notifications on this channel. store and poll share the class
 * lock, and poll checks for interruption before sending and after reading so a stopped job or a
 * reconfiguration can discard its result.
 */
package cm.deltad.gazici;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockAlertJob extends JobService {
  /**
   * Preferences file that holds the ciphertext, IV, API key, user id, expiry and the "seen:"
   * markers.
   */
  private static final String PREFS = "gaz_stock_alerts";
  /**
   * Keystore alias of the AES key; each call to key() reuses it, so earlier ciphertext stays
   * decryptable.
   */
  private static final String KEY = "gaz_stock_alert_key";
  /**
   * Channel id used to post alerts; clear also uses it to find the alert notifications to cancel.
   */
  private static final String CHANNEL = "gaz_stock_alerts";
  /**
   * Set by onStartJob and read by onStopJob to interrupt the running poll.
   */
  private volatile Thread worker;

  // The device token is kept encrypted with an AES key held in the Android keystore.
  private static SecretKey key() throws Exception {
    // The AndroidKeyStore must be loaded before its aliases can be queried.
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (!ks.containsAlias(KEY)) {
      KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // GCM without padding matches the "AES/GCM/NoPadding" transformation that store and poll
      // use.
      keyGen.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
      keyGen.generateKey();
    }
    return (SecretKey)ks.getKey(KEY, null);
  }

  /**
   * When the cipher is initialised to encrypt without parameters, it picks a new IV, and that IV
   * is saved next to the ciphertext because poll needs both. Holding the class lock keeps a poll
   * from running between the two writes.
   */
  static synchronized void store(Context context, String token, String apiKey, String userId) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String encrypted = Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putString("token", encrypted)
      .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .putString("apiKey", apiKey)
      .putString("userId", userId)
      .putLong("until", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000)
      .apply();
  }

  static boolean belongsTo(Context context, String userId) {
    // Returns false when no user is stored, because equals(null) is false.
    return userId.equals(context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("userId", null));
  }

  static void clear(Context context) {
    // "until" and the "seen:" markers are kept. Removing "token" stops later polls and makes a
    // poll already in flight drop its result.
    context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("token").remove("iv").remove("apiKey").remove("userId").apply();
    NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
    // getActiveNotifications and channel ids are only used from Android O onward.
    if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      for (StatusBarNotification active : nm.getActiveNotifications()) {
        if (CHANNEL.equals(active.getNotification().getChannelId())) nm.cancel(active.getId());
      }
    }
  }

  /**
   * Returns true when nothing is left to retry and false on failure. onStartJob passes !complete
   * to jobFinished, so a false result asks for a reschedule.
   */
  static boolean poll(Context context) {
    synchronized (StockAlertJob.class) {
      HttpsURLConnection connection = null;
      try {
        if (Thread.currentThread().isInterrupted()) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // A missing "until" reads as 0, so having no configuration counts as expired: the job is
        // cancelled and the data cleared.
        if (System.currentTimeMillis() >= prefs.getLong("until", 0L)) {
          ((JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(StockAlertsPlugin.JOB_ID);
          clear(context);
          return true;
        }
        String stored = prefs.getString("token", null);
        if (stored == null) return true;
        // Without notification permission (API 33 and later) or with notifications disabled, no
        // request is made, so no alerts are fetched or marked seen.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return true;
        NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return true;

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit GCM tag with the stored IV. If the data or the key does not match,
        // doFinal throws and poll returns false.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        String token = new String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        connection = (HttpsURLConnection)new URL("https://stock-alerts.example/rest/v1/rpc/poll_gas_alert_device").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("apikey", prefs.getString("apiKey", ""));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] body = new JSONObject().put("p_token", token).toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = connection.getOutputStream()) { os.write(body); }
        // Any status other than 200 counts as a failure and leads to a retry.
        if (connection.getResponseCode() != 200) return false;
        String response;
        try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] temp = new byte[4096];
          int size;
          while ((size = stream.read(temp)) != -1) {
            buffer.write(temp, 0, size);
            // The body is read in chunks of up to 4,096 bytes, and reading stops with a failure
            // once more than 65,536 bytes have arrived.
            if (buffer.size() > 65536) return false;
          }
          response = buffer.toString("UTF-8");
        }
        // Drop the result if the alerts were reconfigured or cleared meanwhile.
        if (Thread.currentThread().isInterrupted() || !stored.equals(prefs.getString("token", null))) return false;
        // Each element needs id, notified_at, brand_name, bottle_size_kg and radius_km. A missing
        // field throws, which skips the rest, but alerts already shown keep their seen markers.
        JSONArray alerts = new JSONArray(response);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Retour du gaz en stock", NotificationManager.IMPORTANCE_HIGH));
        for (int i = 0; i < alerts.length(); i++) {
          JSONObject alert = alerts.getJSONObject(i);
          String seenKey = "seen:" + alert.getString("id");
          String notifiedAt = alert.getString("notified_at");
          // An alert is shown again only when its notified_at changes. For example, if "seen:a1"
          // holds T1 and the server now sends T2, the alert is notified again and the marker
          // becomes T2.
          if (notifiedAt.equals(prefs.getString(seenKey, ""))) continue;
          // Masking keeps 28 bits (0..268,435,455), so ids fall in 730,000,000..998,435,455
          // without overflow. The same alert id replaces its own notification and PendingIntent.
          int notificationId = 730_000_000 + (alert.getString("id").hashCode() & 0x0fffffff);
          Intent openIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          openIntent.putExtra("gazStockAlert", true);
          PendingIntent openPending = PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          // getDouble prints a whole size such as 6 as "6.0 kg".
          String text = alert.getString("brand_name") + " · " + alert.getDouble("bottle_size_kg") + " kg dans votre rayon de " + alert.getInt("radius_km") + " km. Ouvrez l’app pour vérifier les dépôts.";
          nm.notify(notificationId, new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info).setColor(0xFF0064C8).setContentTitle("Votre gaz est signalé disponible").setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(openPending).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build());
          // The marker is written only after notify, so a failure before this point leaves the
          // alert to be shown on the next poll.
          prefs.edit().putString(seenKey, notifiedAt).apply();
        }
        return true;
      } catch (Exception ignored) {
        return false;
      } finally {
        // Runs on every exit path, including the early returns inside the try.
        if (connection != null) connection.disconnect();
      }
    }
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    // poll blocks on network I/O, so it runs off the main thread, and returning true tells the
    // scheduler the job is still running.
    worker = new Thread(() -> {
      boolean complete = poll(StockAlertJob.this);
      // After onStopJob has interrupted the thread, jobFinished is skipped because onStopJob's
      // return value already asked for a reschedule.
      if (!Thread.currentThread().isInterrupted()) jobFinished(params, !complete);
    }, "gaz-stock-poll");
    worker.start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // poll checks the interrupt only at its two checks, so a request in flight runs until it
    // completes or times out and then drops its result.
    if (worker != null) worker.interrupt();
    return true;
  }
}
