package app.chat.tasks

import com.fenbelia.chatsdk.ChatSDK

/**
 * Switch user: clear existing user data and register with a new userId.
 */
class SwitchUserAction(
    private val sdk: ChatSDK,
    private val userId: String
) {
    /**
     * Order matters: clear first, then store the new userId, so clear cannot wipe it.
     */
    suspend fun execute() {
        // Clear current user's data
        sdk.preferencesManager.clear()

        // Update config with the new user ID
        sdk.config = sdk.config.copy(userId = userId)
        sdk.preferencesManager.saveUserId(userId)

        // Register device with new userId
        try {
            // Registration reads the config updated above; a failure is reported, leaving the new
            // user saved.
            sdk.deviceRegistrationManager.ensureDeviceRegistered()
        } catch (e: Throwable) {
            sdk.reportError(e)
        }
    }
}
