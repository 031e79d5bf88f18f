// Stand-in for Capacitor's JSObject (Capacitor, the host runtime, is not served on Maven).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }
}
