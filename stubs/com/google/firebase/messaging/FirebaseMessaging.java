// Stand-in for Firebase's FirebaseMessaging: this install's push token, random, and replaced when
// the host rotates it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private String token = UUID.randomUUID().toString();

  public static synchronized FirebaseMessaging getInstance() {
    FirebaseApp.getInstance();
    if (instance == null) instance = new FirebaseMessaging();
    return instance;
  }

  /** The token here exists from the start, so there is nothing to turn on. */
  public void setAutoInitEnabled(boolean enabled) {}

  public synchronized Task<String> getToken() {
    return new Task<>(token);
  }

  /** The host's part: the push service replaces the token, then hands it to onNewToken. */
  public synchronized String rotateToken() {
    token = UUID.randomUUID().toString();
    return token;
  }
}
