/*
 * Makes sure this device is registered with the chat server and that the server holds its current
 * push token. ensureDeviceRegistered tries three sources in order: a device id stored in
 * preferences, then a lookup of the user's device on the server, and only then a new registration.
 * refreshToken pushes a new token for a device that is already registered. The stored device id
 * and token in PreferencesStore are shared state: the id gates token refreshes, and the stored
 * token decides whether the server needs an update.
 */
package registration

import android.content.Context
import com.fenbelia.chatsdk.config.ChatConfig
import com.fenbelia.chatsdk.network.models.Device
import com.fenbelia.chatsdk.network.models.DeviceRegistrationRequest
import device.DeviceIdFactory
import device.Logger
import app.chat.network.ChatApiClient
import app.push.FcmTokenManager
import storage.PreferencesStore

class DeviceManager(
    private val context: Context,
    internal val prefs: PreferencesStore,
    internal val api: ChatApiClient,
    internal val tokenProvider: FcmTokenManager,
    private val configProvider: () -> ChatConfig
) {
    /**
     * Failures of the server lookup are logged and end the call, but failures while getting the
     * token or registering are not caught and reach the caller.
     */
    suspend fun ensureDeviceRegistered() {
        val storedId = prefs.getDeviceId()
        if (storedId != null) {
            // Already registered: only make sure the server has the current token.
            pushTokenToServer(storedId)
            return
        }

        // The config is read through the provider on each call, so the user id in use at this
        // moment is used.
        val userId = configProvider().userId

        // Nothing stored locally: ask the server whether this user's device is already known.
        val existingDevice: Device? = try {
            api.findDevice(userId)
        } catch (e: Exception) {
            Logger.error("Failed to check device on server, skipping registration", e)
            return
        }
        // The server's id is adopted; because no token may be stored yet, pushTokenToServer sees
        // null against the current token and sends an update.
        if (existingDevice != null) {
            prefs.saveDeviceId(existingDevice.id)
            pushTokenToServer(existingDevice.id)
            return
        }

        // Fully new — device not found on server, register from scratch.
        Logger.info("Device not found on server, registering...")
        val token = tokenProvider.getFcmToken()
        val deviceId = registerDeviceOnServer(token)
        // Nothing is saved unless registration returns, so a failed attempt leaves no id and the
        // next call starts over.
        prefs.saveDeviceId(deviceId)
        prefs.saveFcmToken(token)
    }

    /**
     * The stored token changes only after the server accepts it, so after a failure the stored and
     * current tokens differ and pushTokenToServer retries on the next ensureDeviceRegistered.
     */
    suspend fun refreshToken(token: String) {
        val deviceId = prefs.getDeviceId()
        if (deviceId == null) {
            Logger.warn("Device not registered yet, token refresh skipped")
            return
        }

        try {
            api.updateDeviceToken(deviceId, token)
            prefs.saveFcmToken(token)
        } catch (e: Exception) {
            Logger.error("Failed to update FCM token", e)
        }
    }

    // Best-effort: failures are logged and not rethrown to the caller.
    private suspend fun pushTokenToServer(deviceId: String) {
        val currentToken = try {
            tokenProvider.getFcmToken()
        } catch (e: Exception) {
            Logger.error("Failed to get FCM token, skipping token refresh", e)
            return
        }
        val storedToken = prefs.getFcmToken()
        // For example, stored "a" and current "b" leads to an update; equal values send nothing.
        if (currentToken != storedToken) {
            Logger.info("FCM token changed, updating on server...")
            try {
                api.updateDeviceToken(deviceId, currentToken)
                prefs.saveFcmToken(currentToken)
            } catch (e: Exception) {
                Logger.error("Failed to update FCM token on server", e)
            }
        }
    }

    private suspend fun registerDeviceOnServer(token: String): String {
        val config = configProvider()
        val deviceInfo = DeviceIdFactory.createDeviceId(context)
        // The request sends the generated id, but the id used locally is
        // the one the server returns.
        val request = DeviceRegistrationRequest(config.userId, token, deviceInfo.id)
        val response = api.registerDevice(request)
        return response.deviceId
    }
}
