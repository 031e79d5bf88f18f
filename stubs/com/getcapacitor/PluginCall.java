// Stand-in for Capacitor's PluginCall: one call of the web app, with its data and its outcome.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

/**
 * Unlike Capacitor's bridge, which returns results to the web app, resolve and reject here only
 * complete a local future.
 */
public class PluginCall {
  final JSObject data;
  final CompletableFuture<JSObject> result = new CompletableFuture<>();

  PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String key, String defaultValue) {
    Object value = data.opt(key);
    return value instanceof String ? (String)value : defaultValue;
  }

  public Long getLong(String key) {
    Object value = data.opt(key);
    return value instanceof Number ? ((Number)value).longValue() : null;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject response) {
    result.complete(response);
  }

  public void reject(String message) {
    result.completeExceptionally(new Exception(message));
  }
}
