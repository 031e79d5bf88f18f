/*
 * Drives the voice receiver end to end through bridge calls and pushes. start must register this
 * device with the backend for push, and token rotation must re-register it. Pushes ring, are
 * replaced, cleared or ignored depending on app visibility, recipient, call_id form and expiry.
 * stop drops the session and the call. Each test signs in a fresh random user, and start creates
 * the push service instance that later deliveries reuse.
 */
package cm.deltad.gazici;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import backend.Backend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoicePushTest extends Device {
  private final String user = UUID.randomUUID().toString();
  private VoicePushService push;

  private void start() throws Exception {
    push = Robolectric.setupService(VoicePushService.class);
    call("VoiceReceiver", "start", Backend.signIn(user).toString());
    // Waits for the registration running on the app's gaz- threads, so the backend's device record
    // is in place.
    settle();
  }

  /** With the app in the background, a customer calls and the push service delivers the push. */
  private RemoteMessage ring() {
    // Pausing clears MainActivity's visible flag, which lets the call ring.
    launched.pause();
    RemoteMessage call = Backend.call(user);
    push.onMessageReceived(call);
    return call;
  }

  private Notification ringing(RemoteMessage call) {
    // A ringing notification is looked up by the call_id as its tag and the fixed id 22003.
    return notifications.getNotification(call.getData().get("call_id"), 22003);
  }

  /**
   * Changes one field of the same message and delivers it again.
   */
  private void deliver(RemoteMessage call, String key, String value) {
    call.getData().put(key, value);
    push.onMessageReceived(call);
  }

  @Test
  public void startRegistersThisDeviceForPush() throws Exception {
    // An empty session must be rejected before anything is stored or registered.
    assertEquals("Session invalide", assertThrows(Exception.class, () -> call("VoiceReceiver", "start", "{}")).getMessage());
    start();
    assertTrue(VoicePushService.ready(app));
    assertEquals(VoicePushService.deviceId(app), Backend.device(user).getString("deviceId"));
    // The projectId comes from the Firebase config that the backend's "state" answer returns.
    assertEquals("gaz-ici", Backend.device(user).getString("projectId"));
    // Once push is registered, VoiceReceiverService must have been stopped.
    assertEquals(VoiceReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void tokenRotationRegistersTheNewToken() throws Exception {
    start();
    String token = FirebaseMessaging.getInstance().rotateToken();
    // settle waits for the re-registration, after which the backend must hold the rotated token.
    push.onNewToken(token);
    settle();
    assertEquals(token, Backend.device(user).getString("token"));
  }

  @Test
  public void incomingCallRingsOpensTheAppAndIsReplacedByTheNext() throws Exception {
    start();
    RemoteMessage first = ring();
    Notification ringing = ringing(first);
    // The ring must be insistent and open MainActivity with the gazVoiceCall extra.
    assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);
    Intent open = shadowOf(ringing.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("gazVoiceCall", false));
    // The second call must replace the first, leaving one notification.
    assertNotNull(ringing(ring()));
    assertNull(ringing(first));
    assertEquals(1, notifications.size());
  }

  @Test
  public void clearedCallIsRemovedAndALateRingStaysSilent() throws Exception {
    start();
    RemoteMessage call = ring();
    // The clear push carries the same call_id. Delivering the old ring after it must stay silent.
    push.onMessageReceived(Backend.clearCall(user, call.getData().get("call_id")));
    assertNull(ringing(call));
    push.onMessageReceived(call);
    assertEquals(0, notifications.size());
  }

  @Test
  public void signOutDropsTheSessionAndTheCall() throws Exception {
    start();
    ring();
    call("VoiceReceiver", "stop", "{}");
    assertNull(VoiceReceiverService.session(app));
    // Sign-out must leave push not ready and remove the ringing call.
    assertFalse(VoicePushService.ready(app));
    assertEquals(0, notifications.size());
  }

  @Test
  public void backendWithoutPushDisablesIt() throws Exception {
    // Pre-set "registered" must be undone when the backend reports no push.
    app.getSharedPreferences("gaz_voice_push", 0).edit().putBoolean("registered", true).commit();
    Backend.pushConfigured = false;
    try {
      start();
    } finally {
      // pushConfigured is static and shared by every test, so it is restored even if start throws.
      Backend.pushConfigured = true;
    }
    assertFalse(VoicePushService.ready(app));
    assertNull(Backend.device(user));
  }

  @Test
  public void visibleAppOrACallOutsideTheNextNinetySecondsRingsNothing() throws Exception {
    start();
    RemoteMessage call = Backend.call(user);
    // The activity is still resumed here, so this delivery must not ring.
    push.onMessageReceived(call);
    launched.pause();
    // An expiry in the past, then one in 2100 with a fraction and a +01:00 offset: both lie
    // outside the next ninety seconds.
    deliver(call, "expires_at", "2020-01-01T00:00:00Z");
    deliver(call, "expires_at", "2100-01-01T00:00:00.5+01:00");
    assertEquals(0, notifications.size());
    SimpleDateFormat india = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    india.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
    // Now plus 60 s, written at +05:30, falls inside the window once its offset is parsed, so
    // exactly one notification rings.
    deliver(call, "expires_at", india.format(new Date(System.currentTimeMillis() + 60_000)));
    assertEquals(1, notifications.size());
  }

  @Test
  public void otherRecipientsAndCallIdsThatAreNotUuidsRingNothing() throws Exception {
    start();
    launched.pause();
    RemoteMessage call = Backend.call(user);
    // A call_id that is a relative path, not a UUID, must ring nothing.
    deliver(call, "call_id", "../../../../shared_prefs/gaz_voice_push");
    call.getData().put("call_id", UUID.randomUUID().toString());
    // A valid call_id with another recipient_id must ring nothing too.
    deliver(call, "recipient_id", UUID.randomUUID().toString());
    assertEquals(0, notifications.size());
  }

  @Test
  public void registrationAnsweredAfterAnotherSignInIsDropped() throws Exception {
    // While the register request is served, the stored session is swapped for another user's. The
    // backend still records the first user's device, but the app must not count push as ready.
    Backend.duringRegister = () -> VoiceReceiverService.session(app, Backend.signIn(UUID.randomUUID().toString()));
    start();
    assertNotNull(Backend.device(user));
    assertFalse(VoicePushService.ready(app));
  }
}
