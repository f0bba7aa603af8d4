/*
 * Wraps the platform's Settings.Secure.ANDROID_ID string in a DeviceInfo; getString may return
 * null, which is passed on unchanged.
 */
package device;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;

public abstract class DeviceIdFactory {

  /**
   * Creates and returns a device identifier (Android ID).
   */
  public static DeviceInfo createDeviceId(@NonNull Context context) {
    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return new DeviceInfo(deviceId);
  }
}
