/*
 * Keeps the FCM token, user id and device id as strings in one private SharedPreferences file.
 * Writes use apply(), so the disk write is asynchronous but reads through the same prefs see the
 * new value at once. Each getter returns null when its key was never saved or after clear().
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import device.Logger;

public final class PreferencesStore {

  private static final String PREFS_NAME = "chat_sdk_prefs";
  private static final String KEY_FCM_TOKEN = "fcm_token";
  private static final String KEY_USER_ID = "user_id";
  private static final String KEY_DEVICE_ID = "device_id";

  @NonNull
  public final SharedPreferences prefs;

  public PreferencesStore(@NonNull final Context context) {
    // MODE_PRIVATE limits the file to this app's uid; every instance opens the same named file, so
    // they share data.
    this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public void saveFcmToken(@NonNull final String token) {
    prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    Logger.debug("FCM token saved");
  }

  public void saveUserId(@NonNull final String userId) {
    prefs.edit().putString(KEY_USER_ID, userId).apply();
  }

  public void saveDeviceId(@NonNull final String deviceId) {
    prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
  }

  @Nullable
  public String getFcmToken() {
    return prefs.getString(KEY_FCM_TOKEN, null);
  }

  @Nullable
  public String getUserId() {
    return prefs.getString(KEY_USER_ID, null);
  }

  @Nullable
  public String getDeviceId() {
    return prefs.getString(KEY_DEVICE_ID, null);
  }

  public void clear() {
    // Clears every key in the file, including any written through the public prefs field directly.
    prefs.edit().clear().apply();
    Logger.info("Preferences cleared");
  }
}
