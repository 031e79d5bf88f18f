/*
 * Exposes stock alerts to the web layer as a Capacitor plugin. configure validates its input,
 * stores it through StockAlertJob.store, schedules a persisted periodic job, resolves, and then
 * polls once on a new thread. retainForUser and stop cancel that job and clear the stored data.
 * check runs one poll and resolves after it finishes.
 */
package cm.deltad.gazici;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StockAlerts")
public class StockAlertsPlugin extends Plugin {
  /**
   * StockAlertJob.poll also cancels this job id when the configuration expires.
   */
  static final int JOB_ID = 73113;

  @PluginMethod
  public void configure(PluginCall call) {
    String token = call.getString("token", "");
    String apiKey = call.getString("apiKey", "");
    String userId = call.getString("userId", "");
    // The token must be 64 lowercase hex characters. The user id must be 36 characters made of hex
    // digits and hyphens, and hyphen positions are not checked.
    if (!token.matches("[0-9a-f]{64}") || !apiKey.startsWith("sb_publishable_") || !userId.matches("[0-9a-f-]{36}")) {
      call.reject("Configuration invalide");
      return;
    }
    try {
      StockAlertJob.store(getContext(), token, apiKey, userId);
      // Runs every 15 minutes (900,000 ms) on any network and persists across reboots. Scheduling
      // under the same id replaces the existing job.
      JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(getContext(), StockAlertJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).setPersisted(true).build();
      JobScheduler scheduler = (JobScheduler)getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
      int result = scheduler.schedule(job);
      // "scheduled" is false when the scheduler refuses the job, but the configuration has already
      // been stored.
      JSObject response = new JSObject(); response.put("scheduled", result == JobScheduler.RESULT_SUCCESS);
      call.resolve(response);
      // The first poll starts after resolve, so the caller does not wait for the network.
      new Thread(() -> StockAlertJob.poll(getContext()), "gaz-alert-check").start();
    } catch (Exception ignored) { call.reject("Notifications indisponibles"); }
  }

  @PluginMethod
  public void retainForUser(PluginCall call) {
    // Clears when a different user is stored or when nothing is stored.
    if (!StockAlertJob.belongsTo(getContext(), call.getString("userId", ""))) {
      ((JobScheduler)getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
      StockAlertJob.clear(getContext());
    }
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    ((JobScheduler)getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    StockAlertJob.clear(getContext());
    call.resolve();
  }

  @PluginMethod
  public void check(PluginCall call) {
    // Resolves once the poll ends, whatever poll returned.
    new Thread(() -> { StockAlertJob.poll(getContext()); call.resolve(); }, "gaz-alert-check").start();
  }
}
