// Stand-in for Firebase's FirebaseApp: the default app of this process, made once from options.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  private static final List<FirebaseApp> apps = new ArrayList<>();
  private final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) {
    this.options = options;
  }

  public static synchronized List<FirebaseApp> getApps(Context context) {
    return new ArrayList<>(apps);
  }

  /** Takes the options from the app's string resources; without them, no app is made. */
  public static FirebaseApp initializeApp(Context context) {
    int id = context.getResources().getIdentifier("project_id", "string", context.getPackageName());
    return id == 0 ? null : initializeApp(context, new FirebaseOptions.Builder().setProjectId(context.getString(id)).build());
  }

  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (!apps.isEmpty()) throw new IllegalStateException("FirebaseApp already exists");
    apps.add(new FirebaseApp(options));
    return apps.get(0);
  }

  public static synchronized FirebaseApp getInstance() {
    if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
    return apps.get(0);
  }

  public FirebaseOptions getOptions() {
    return options;
  }
}
