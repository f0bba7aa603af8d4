// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served by the registries here): the
// data map of a push, as the host's messaging service hands it in.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

  private final Map<String, String> data;

  /**
   * Firebase's own constructor takes a Bundle.
   */
  public RemoteMessage(@NonNull final Map<String, String> data) {
    this.data = Collections.unmodifiableMap(new HashMap<>(data));
  }

  @NonNull
  public Map<String, String> getData() {
    return data;
  }
}
