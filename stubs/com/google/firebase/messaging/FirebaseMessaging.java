// Stand-in for Firebase Cloud Messaging (not served by the registries here): only the members the
// SDK calls. It makes a token, keeps it until deleteToken(), and answers through play-services Tasks.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private String token;

  @NonNull
  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  @NonNull
  public synchronized Task<String> getToken() {
    if (token == null) {
      token = UUID.randomUUID().toString();
    }
    // Completes at once, unlike Firebase, which fetches asynchronously.
    return Tasks.forResult(token);
  }

  @NonNull
  public synchronized Task<Void> deleteToken() {
    token = null;
    return Tasks.forResult(null);
  }
}
