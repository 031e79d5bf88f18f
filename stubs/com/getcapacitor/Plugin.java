// Stand-in for Capacitor's Plugin: the base of the plug-ins that BridgeActivity loads.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  Context context;

  public Context getContext() {
    return context;
  }
}
