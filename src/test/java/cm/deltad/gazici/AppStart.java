/*
 * Runs the app's flows one after another against the backend and prints a line per step instead of
 * asserting. Stock alerts go through configure, a scheduled run, check, retainForUser and stop.
 * The voice receiver is then started, pushes are delivered with the app in the background, the
 * push token is rotated and the receiver is stopped.
 */
package cm.deltad.gazici;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import backend.Backend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (mvn -B test-compile exec:exec): the host's part, printing each result. */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Device {
  public static void main(String[] args) {
    // Runs the same test through JUnit and turns its outcome into the exit status: 0 on success, 1
    // otherwise.
    System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
  }

  /**
   * A failing job prints its rejection message and skips settle. A passing one waits for the app's
   * threads first, so the pending job and notifications printed after it reflect the finished
   * work.
   */
  private void print(String what, Callable<Object> job) {
    Object result;
    try {
      result = job.call();
      settle();
    } catch (Exception e) {
      result = "rejected: " + e.getMessage();
    }
    System.out.println(what + " -> " + result + "; job " + StockAlertsPlugin.JOB_ID + " scheduled: " + (scheduler.getPendingJob(StockAlertsPlugin.JOB_ID) != null));
    for (StatusBarNotification shown : notifications.getActiveNotifications()) {
      System.out.println("  notification " + (shown.getTag() == null ? "" : shown.getTag() + " ") + shown.getId()
        + ": " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  /**
   * A fresh VoicePushService handles each message, and the message data is returned so the printed
   * line shows what was delivered.
   */
  private Callable<Object> push(RemoteMessage message) {
    return () -> {
      Robolectric.setupService(VoicePushService.class).onMessageReceived(message);
      return message.getData();
    };
  }

  @Test
  public void run() throws Exception {
    String token = "5a".repeat(32), user = "0b7c6d5e-1f2a-4b3c-8d9e-0a1b2c3d4e5f";
    String input = "{\"token\":\"" + token + "\",\"apiKey\":\"" + Backend.API_KEY + "\",\"userId\":\"" + user + "\"}";
    Backend.addAlert(token, "Tradex", 12.5, 5);
    // The 64-character token is cut to "5a", giving a configure input with a two-character token.
    print("StockAlerts.configure, short token", () -> call("StockAlerts", "configure", input.replace(token, "5a")));
    print("StockAlerts.configure", () -> call("StockAlerts", "configure", input));
    Backend.addAlert(token, "Total", 6, 10);
    print("one more alert, scheduled run", () -> "retry: " + shadowOf(runJob()).getIsRescheduleNeeded());
    print("StockAlerts.check", () -> call("StockAlerts", "check", "{}"));
    print("StockAlerts.retainForUser, same user", () -> call("StockAlerts", "retainForUser", input));
    // An empty object carries no userId to match the configured user.
    print("StockAlerts.retainForUser, another", () -> call("StockAlerts", "retainForUser", "{}"));
    print("StockAlerts.stop", () -> call("StockAlerts", "stop", "{}"));

    String session = Backend.signIn(user).toString();
    // Renaming the key leaves userId absent, so start defaults it to empty and rejects with
    // "Session invalide".
    print("VoiceReceiver.start, no userId", () -> call("VoiceReceiver", "start", session.replace("userId", "-")));
    print("VoiceReceiver.start", () -> call("VoiceReceiver", "start", session));
    System.out.println("push ready: " + VoicePushService.ready(app) + "; backend: " + Backend.device(user));
    // Pausing runs MainActivity.onPause, which clears the visible flag so the following pushes can
    // ring.
    launched.pause();
    RemoteMessage ring = Backend.call(user);
    print("app in the background, push", push(ring));
    print("push", push(Backend.clearCall(user, ring.getData().get("call_id"))));
    // The original ring is delivered again after its clear.
    print("late push", push(ring));
    RemoteMessage other = Backend.call(user);
    // Swapping '0' for 'f' makes a different recipient_id from the signed-in user's.
    other.getData().put("recipient_id", user.replace('0', 'f'));
    print("push", push(other));
    // settle then waits for the app's threads, so the printed device record shows what
    // registration sent after the rotated token.
    Robolectric.setupService(VoicePushService.class).onNewToken(FirebaseMessaging.getInstance().rotateToken());
    settle();
    System.out.println("token rotated; backend: " + Backend.device(user));
    print("push", push(Backend.call(user)));
    print("VoiceReceiver.stop", () -> call("VoiceReceiver", "stop", "{}") + "; push ready: " + VoicePushService.ready(app));
  }
}
