package app.chat.tasks

import com.fenbelia.chatsdk.ChatSDK
import device.Logger

/**
 * Log out: unregister device on server, clear all local data, delete the FCM token.
 */
class LogoutAction(
    private val sdk: ChatSDK
) {
    suspend fun execute() {
        // Unregister device on server
        try {
            // A missing device_id means nothing to unregister, so the server call is skipped.
            val deviceId = sdk.deviceRegistrationManager.prefs.getDeviceId()
            if (deviceId != null) {
                sdk.deviceRegistrationManager.api.api.deleteDevice(deviceId)
            }
        } catch (e: Throwable) {
            // Server failure is only logged so local data is still cleared; logout continues
            // regardless.
            Logger.error("Logout: server unregister failed", e)
        }

        // Clear all local data
        sdk.preferencesManager.clear()

        // Delete FCM token
        try {
            // Runs after clear; its failure is logged and does not undo the cleared local data.
            sdk.deviceRegistrationManager.tokenProvider.deleteFcmToken()
        } catch (e: Throwable) {
            Logger.error("Logout: FCM token delete failed", e)
        }

        Logger.info("Logout complete")
    }
}
