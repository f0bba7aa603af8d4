package app.chat.tasks

import com.fenbelia.chatsdk.ChatSDK

/**
 * Register a new FCM token with the push backend.
 */
class RegisterDeviceAction(
    private val sdk: ChatSDK,
    private val token: String
) {
    /**
     * Failures are caught and passed to the SDK's error reporter, so execute never throws to its
     * caller.
     */
    suspend fun execute() {
        try {
            sdk.deviceRegistrationManager.refreshToken(token)
        } catch (e: Throwable) {
            sdk.reportError(e)
        }
    }
}
