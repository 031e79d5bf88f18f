// Stand-in for Capacitor's BridgeActivity: loads the registered plug-ins and carries the web app's
// calls to them (the real one does this through a WebView).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      for (Class<? extends Plugin> type : registered) {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.context = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A call of the web app: waits for the plug-in's answer and throws the rejection's message. */
  public JSObject call(String pluginName, String methodName, String json) throws Exception {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
    PluginCall call = new PluginCall(new JSObject(json));
    method.invoke(plugin, call);
    try {
      return call.result.get(30, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      throw (Exception)e.getCause();
    }
  }
}
