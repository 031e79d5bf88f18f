// Stand-in for Firebase's FirebaseOptions (Firebase push needs Google's servers, not had here).
// The app reads the project id alone; the other values matter to Google's servers only.
package com.google.firebase;

public final class FirebaseOptions {
  private final String projectId;

  private FirebaseOptions(String projectId) {
    this.projectId = projectId;
  }

  public String getProjectId() {
    return projectId;
  }

  public static final class Builder {
    private String projectId;

    public Builder setProjectId(String value) { projectId = value; return this; }
    public Builder setApplicationId(String value) { return this; }
    public Builder setApiKey(String value) { return this; }
    public Builder setGcmSenderId(String value) { return this; }

    public FirebaseOptions build() {
      return new FirebaseOptions(projectId);
    }
  }
}
