/*
 * Drives the stock-alert plug-in through bridge calls and checks the results against the backend.
 * configure is expected to store a transformed token, schedule a periodic job and poll at once,
 * and check to resolve only after its poll. retainForUser and stop clear state. Scheduled runs
 * post only new or re-notified alerts, ask for a retry after a failed poll and clear once expired.
 * The backend's alert map is static and keyed by device token, so each test uses its own random
 * token.
 */
package cm.deltad.gazici;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import backend.Backend;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StockAlertsTest extends Device {
  private static final String USER = "0b7c6d5e-1f2a-4b3c-8d9e-0a1b2c3d4e5f";
  /**
   * Two UUIDs without dashes give 2 × 32 = 64 hex characters.
   */
  private final String token = (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "");

  private String configure() throws Exception {
    String result = call("StockAlerts", "configure", "{\"token\":\"" + token + "\",\"apiKey\":\"" + Backend.API_KEY + "\",\"userId\":\"" + USER + "\"}");
    // Waits for the app's gaz- threads, so the immediate poll has posted its notifications before
    // anything is checked.
    settle();
    return result;
  }

  private String stored() {
    return app.getSharedPreferences("gaz_stock_alerts", 0).getString("token", null);
  }

  private void assertCleared() {
    assertNull(scheduler.getPendingJob(StockAlertsPlugin.JOB_ID));
    assertEquals(0, notifications.size());
    assertNull(stored());
  }

  @Test
  public void configureStoresTheTokenSchedulesAndPollsAtOnce() throws Exception {
    assertEquals("Configuration invalide", assertThrows(Exception.class, () -> call("StockAlerts", "configure", "{}")).getMessage());
    Backend.addAlert(token, "Tradex", 12.5, 5);
    assertEquals("{\"scheduled\":true}", configure());
    // 900,000 ms is a 15-minute period.
    assertEquals(900_000, scheduler.getPendingJob(StockAlertsPlugin.JOB_ID).getIntervalMillis());
    // Whatever is kept under "token" must differ from the raw device token.
    assertNotEquals(token, stored());
    Notification shown = notifications.getAllNotifications().get(0);
    assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Tradex · 12.5 kg dans votre rayon de 5 km."));
    // Tapping the notification must open MainActivity with the gazStockAlert extra set.
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("gazStockAlert", false));
  }

  @Test
  public void checkResolvesAfterItsPoll() throws Exception {
    configure();
    Backend.addAlert(token, "Total", 6, 10);
    // There is no settle here: check must resolve only after its poll, so the second alert's
    // notification is already posted.
    call("StockAlerts", "check", "{}");
    assertEquals(1, notifications.size());
  }

  @Test
  public void retainForUserKeepsTheSameUserAndDropsAnother() throws Exception {
    Backend.addAlert(token, "Tradex", 12.5, 5);
    configure();
    call("StockAlerts", "retainForUser", "{\"userId\":\"" + USER + "\"}");
    assertEquals(1, notifications.size());
    // Swapping '0' for 'f' gives another user ID, which must clear job, notifications and token.
    call("StockAlerts", "retainForUser", "{\"userId\":\"" + USER.replace('0', 'f') + "\"}");
    assertCleared();
  }

  @Test
  public void stopCancelsTheJobAndClears() throws Exception {
    Backend.addAlert(token, "Tradex", 12.5, 5);
    configure();
    call("StockAlerts", "stop", "{}");
    assertCleared();
  }

  @Test
  public void scheduledRunPostsOnlyNewOrNotifiedAgainAlerts() throws Exception {
    String first = Backend.addAlert(token, "Tradex", 12.5, 5);
    configure();
    Backend.addAlert(token, "Total", 6, 10);
    StockAlertJob job = runJob();
    assertTrue(shadowOf(job).getIsJobFinished());
    assertFalse(shadowOf(job).getIsRescheduleNeeded());
    assertEquals(2, notifications.size());
    // Once the shown notifications are cancelled, the next run must not post alerts it has already
    // seen.
    app.getSystemService(android.app.NotificationManager.class).cancelAll();
    runJob();
    assertEquals(0, notifications.size());
    // A new notified_at marks the alert as notified again, so the run after it posts it once more.
    Backend.notifyAgain(token, first);
    runJob();
    // The expected id adds the alert id's hashCode, masked to 28 bits, to 730,000,000. The mask
    // keeps the term between 0 and 268,435,455, so the sum stays below 998,435,456 and cannot
    // overflow an int.
    assertEquals(730_000_000 + (first.hashCode() & 0x0fffffff), notifications.getActiveNotifications()[0].getId());
  }

  @Test
  public void expiryCancelsTheJobAndClears() throws Exception {
    Backend.addAlert(token, "Tradex", 12.5, 5);
    configure();
    // An "until" of now makes the run see its end time as passed.
    app.getSharedPreferences("gaz_stock_alerts", 0).edit().putLong("until", System.currentTimeMillis()).commit();
    assertFalse(shadowOf(runJob()).getIsRescheduleNeeded());
    assertCleared();
  }

  @Test
  public void failedPollAsksForARetryUnlessNotificationsAreBlocked() throws Exception {
    configure(); // a device that the backend doesn't know: 404
    StockAlertJob job = runJob();
    assertTrue(shadowOf(job).getIsJobFinished());
    // A failed poll must finish the job with a retry, and onStopJob must also ask for one.
    assertTrue(shadowOf(job).getIsRescheduleNeeded());
    assertTrue(job.onStopJob(null));
    // With notifications blocked, a failed run must stop asking for retries.
    notifications.setNotificationsEnabled(false);
    assertFalse(shadowOf(runJob()).getIsRescheduleNeeded());
  }
}
