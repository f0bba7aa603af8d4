package app.caltalio

import app.chat.network.ChatHistoryLoader

/**
 * Forwards to the loader; the result is untyped, so callers must cast.
 */
class ChatLoadTask(private val loader: ChatHistoryLoader) {
    suspend operator fun invoke(): Any? {
        return loader.load()
    }
}
