package app.chat.tasks

import com.fenbelia.chatsdk.ChatSDK

/**
 * Ensure the device is registered with a valid FCM token.
 */
class ReregisterDeviceAction(
    private val sdk: ChatSDK
) {
    /**
     * Any failure, including the registration check itself, goes to reportError instead of
     * propagating to the caller.
     */
    suspend fun execute() {
        try {
            sdk.deviceRegistrationManager.ensureDeviceRegistered()
        } catch (e: Throwable) {
            sdk.reportError(e)
        }
    }
}
