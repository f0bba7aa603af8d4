/*
 * Loads a user's chat history by fetching an auth token and then the messages with it. It also
 * gives every operator entry that has no photo link the same fixed default image link.
 */
package app.chat.network

import com.fenbelia.chatsdk.network.models.ChatMessage
import com.fenbelia.chatsdk.network.models.SiteOperatorInfo
import device.Logger

class ChatHistoryLoader(
    private val client: ChatApiClient,
    private val userId: String
) {
    suspend fun loadHistory(): List<ChatMessage> {
        Logger.info("Fetching chat history")
        // The token is fetched again on every load, and errors from either request reach the
        // caller.
        val token = client.fetchAuthToken(userId)
        val response = client.fetchChatHistory(userId, token)
        Logger.info("Chat history loaded: ${response.size} messages")
        
        // Заменяем пустые photoLink на стандартную ссылку
        return response.map { message ->
            val operatorInfo: SiteOperatorInfo? = message.siteOperatorInfo
            // A null link and an empty link both count as missing. Messages with no operator info,
            // or with a link already set, are returned as they are, and the others are replaced
            // with copies.
            if (operatorInfo != null && (operatorInfo.operatorPhotoLink.isNullOrEmpty())) {
                message.copy(
                    siteOperatorInfo = operatorInfo.copy(
                        operatorPhotoLink = "https://pictures.example/0/Localiser-300x300.png"
                    )
                )
            } else {
                message
            }
        }
    }
}
