/*
 * Hosts the web app's bridge with the stock-alert and voice plug-ins, and tells the voice service
 * through a shared static flag whether this activity is in the foreground.
 */
package cm.deltad.gazici;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plug-ins are registered before the bridge is created in super.onCreate.
    registerPlugin(StockAlertsPlugin.class);
    registerPlugin(VoiceReceiverPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    VoiceReceiverService.visible = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cleared on pause, so pushes that arrive in the background can ring.
    VoiceReceiverService.visible = false;
  }
}
