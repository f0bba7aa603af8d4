/*
 * Deletes the current user's chat history older than the configured lifetime through a new API
 * client, logging any failure instead of rethrowing it.
 */
package app.chat.tasks

import com.fenbelia.chatsdk.ChatSDK
import app.chat.network.ChatApiClient
import device.Logger

/**
 * Delete chat history older than the configured history lifetime.
 */
class DeleteOutdatedHistoryAction(
    private val sdk: ChatSDK
) {
    suspend fun execute() {
        try {
            // Config is read on each call, so a userId set by SwitchUserAction applies here.
            val config = sdk.config
            val client = ChatApiClient(config.serviceUrl)
            client.deleteOutdatedHistory(config.userId, config.chatHistoryLifeTime)
        } catch (e: Throwable) {
            Logger.error("Failed to delete outdated chat history", e)
        }
    }
}
