/*
 * Exposes the loader's history fetch as a suspending callable object.
 */
package app.caltalio

import app.chat.network.ChatHistoryLoader

class ChatLoadLambda(private val loader: ChatHistoryLoader) {
    suspend operator fun invoke(): Any? {
        return loader.loadHistory()
    }
}
