/*
 * Takes the web app's signed-in session over the bridge. start checks it, stores it for
 * VoiceReceiverService and only then asks VoicePushService to register. stop drops the stored
 * session and disables push.
 */
package cm.deltad.gazici;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/** The web app hands its signed-in session over here, and takes it back on sign-out. */
@CapacitorPlugin(name = "VoiceReceiver")
public class VoiceReceiverPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    String apiKey = call.getString("apiKey", "");
    String accessToken = call.getString("accessToken", "");
    String userId = call.getString("userId", "");
    Long expiresAt = call.getLong("expiresAt");
    // Missing strings default to empty, so an absent or empty field rejects with the same message
    // as a missing expiresAt, before anything is stored.
    if (apiKey.isEmpty() || accessToken.isEmpty() || userId.isEmpty() || expiresAt == null) {
      call.reject("Session invalide");
      return;
    }
    try {
      // The session is kept as one JSON object, with expiresAt in the epoch seconds the web app
      // sent.
      VoiceReceiverService.session(getContext(), new JSONObject().put("apiKey", apiKey)
        .put("accessToken", accessToken).put("userId", userId).put("expiresAt", expiresAt));
    } catch (JSONException e) {
      call.reject("Session invalide");
      return;
    }
    VoicePushService.register(getContext());
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    VoiceReceiverService.session(getContext(), null);
    VoicePushService.disable(getContext());
    call.resolve();
  }
}
