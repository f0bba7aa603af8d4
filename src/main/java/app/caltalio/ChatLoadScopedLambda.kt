package app.caltalio

import app.chat.network.ChatHistoryLoader
import kotlinx.coroutines.CoroutineScope

/**
 * Same load as the unscoped variant; only the invocation signature differs.
 */
class ChatLoadScopedLambda(private val loader: ChatHistoryLoader) {
    // The scope is accepted but not used by the load call.
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return loader.loadHistory()
    }
}
