/*
 * Lets callers invoke the loader's history fetch directly as a suspending function returning chat
 * messages.
 */
package app.caltalio

import app.chat.network.ChatHistoryLoader
import com.fenbelia.chatsdk.network.models.ChatMessage

/**
 * Forwards to the loader.
 */
class ChatLoadTask(private val loader: ChatHistoryLoader) {
    suspend operator fun invoke(): List<ChatMessage> {
        return loader.loadHistory()
    }
}
