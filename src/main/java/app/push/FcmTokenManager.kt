/*
 * Reads and deletes this device's Firebase Cloud Messaging token by suspending on the Firebase
 * tasks. Both methods log any failure and then rethrow it.
 */
package app.push

import com.google.firebase.messaging.FirebaseMessaging
import device.Logger
import kotlinx.coroutines.tasks.await

/**
 * Manages FCM token
 */
class FcmTokenManager {

    /**
     * Get current FCM token
     */
    suspend fun getFcmToken(): String {
        return try {
            // await suspends until the Firebase task finishes, and a failed task surfaces here as
            // the exception that is caught.
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            Logger.error("Failed to get FCM token", e)
            throw e
        }
    }

    /**
     * Delete current FCM token
     */
    suspend fun deleteFcmToken() {
        try {
            FirebaseMessaging.getInstance().deleteToken().await()
            Logger.info("FCM token deleted")
        } catch (e: Exception) {
            Logger.error("Failed to delete FCM token", e)
            throw e
        }
    }
}
