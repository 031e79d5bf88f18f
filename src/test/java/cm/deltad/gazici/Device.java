package cm.deltad.gazici;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import backend.Backend;
import device.AndroidKeyStore;

import java.security.Security;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The device's and host's part: keystore, backend, granted permission, and the launched app. */
public abstract class Device {
  protected Application app;
  protected ActivityController<MainActivity> launched;
  protected ShadowNotificationManager notifications;
  protected JobScheduler scheduler;

  @Before
  public void launch() throws Exception {
    Security.addProvider(new AndroidKeyStore());
    Backend.start();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
    scheduler = app.getSystemService(JobScheduler.class);
    launched = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** A call of the web app through the bridge. */
  protected String call(String plugin, String method, String json) throws Exception {
    return launched.get().call(plugin, method, json).toString();
  }

  /** Waits for the app's own threads (named gaz-…) to end, and for those they start. */
  protected static void settle() throws InterruptedException {
    for (int round = 0, busy = 1; busy > 0 && round < 5; round++) {
      busy = 0;
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().startsWith("gaz-")) { thread.join(10_000); busy++; }
      }
    }
  }

  /** The scheduled run, as JobScheduler starts it. */
  protected StockAlertJob runJob() throws InterruptedException {
    StockAlertJob job = Robolectric.setupService(StockAlertJob.class);
    job.onStartJob(null);
    settle();
    return job;
  }
}
