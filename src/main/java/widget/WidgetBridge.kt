package widget

import android.os.Build
import android.webkit.JavascriptInterface
import com.fenbelia.chatsdk.ChatSDK
import com.fenbelia.chatsdk.network.models.ChatMessage
import com.google.gson.Gson
import device.Logger
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class WidgetBridge(
    private val listener: WidgetCallbacks,
    private val historyBlock: suspend () -> List<ChatMessage>?
) {

    private val gson = Gson()
    private val chatSdk = ChatSDK.instance

    // Called by the widget JS to get the configuration
    @JavascriptInterface
    fun getWidgetConfig(): String {
        val config = chatSdk.getConfig()
        val deviceId = chatSdk.getDeviceId()
        // userId is read but not sent; the "clientId" field below comes from config.userId.
        @Suppress("UNUSED_VARIABLE")
        val userId = chatSdk.getUserId()

        val configMap = mutableMapOf<String, Any?>(
            "serviceUrl" to config.serviceUrl,
            "deviceId" to deviceId,
            "clientId" to config.userId,
            "channelId" to config.channelId,
            "connectorUrl" to config.serviceUrl,
            "enableFileUpload" to config.enableFileUpload,
            "disableInputOnButtonMessages" to config.disableInputOnButtonMessages,
            "isClientTyping" to config.isClientTyping
        )
        
        // Add optional string fields if not null
        config.widgetMainThemeColor?.let { configMap["widgetMainThemeColor"] = it }
        config.fileServerUrl?.let { configMap["fileServerUrl"] = it }
        config.srcUrl?.let { configMap["srcUrl"] = it }
        config.chatMessagePlaceholder?.let { configMap["chatMessagePlaceholder"] = it }
        config.initialMessageText?.let { configMap["initialMessageText"] = it }
        config.operatorInfoMessage?.let { configMap["operatorInfoMessage"] = it }
        config.successFileUploadString?.let { configMap["successFileUploadString"] = it }
        config.errorFileUploadString?.let { configMap["errorFileUploadString"] = it }
        
        // Widget icon overrides
        config.operatorAvatar?.let { configMap["operatorAvatar"] = it }
        config.attachFileButton?.let { configMap["attachFileButton"] = it }
        config.emojiIcon?.let { configMap["emojiIcon"] = it }
        config.fenbeliaDownloadIcon?.let { configMap["fenbeliaDownloadIcon"] = it }
        config.scrolldownButtonIcon?.let { configMap["scrolldownButtonIcon"] = it }

        // Welcome message (top-of-chat hint), if set
        config.welcomeMessageText?.let { text ->
            configMap["welcomeMessage"] = linkedMapOf<String, Any?>(
                "text" to text,
                "buttons" to config.welcomeMessageButtons
            )
        }

        // localStorage chat-history lifetime, if explicitly set
        if (config.hasHistoryLifeTime) {
            // The key is written only when hasHistoryLifeTime is set, so the widget keeps its own
            // default otherwise.
            configMap["localStorageLifeTime"] = config.chatHistoryLifeTime
        }
        
        Logger.debug("Widget config: channelId=${config.channelId}")
        
        return gson.toJson(configMap)
    }

    // Provide widget with platform/device info
    @JavascriptInterface
    fun getDeviceInfo(): String {
        val deviceInfo = mapOf(
            "platform" to "Android",
            "version" to Build.VERSION.RELEASE,
            "model" to Build.MODEL
        )
        return gson.toJson(deviceInfo)
    }

    // Widget calls this for debug/logging
    @JavascriptInterface
    fun log(level: String, message: String) {
        when(level.lowercase()){
            "error" -> Logger.error("[Widget] $message",null)
            "warn" -> Logger.warn("[Widget] $message")
            "info" -> Logger.info("[Widget] $message")
            else -> Logger.debug("[Widget] $message")
        }
    }

    // Signal that widget is ready and initialized
    @JavascriptInterface
    fun onWidgetReady() {
        Logger.info("Widget is ready")
        listener.onWidgetReady()
    }

    // Signal widget error
    @JavascriptInterface
    fun onWidgetError(error: String) {
        Logger.error("Widget error: $error", null)
        listener.onWidgetError(error)
    }

    // Provide chat history to widget for local initialization.
    // The `/history` fetch is wrapped in a 5-second timeout so a hung
    // request cannot freeze the in-memory path (which blocks the WebView's JS
    // execution via @JavascriptInterface runBlocking).
    // Note: This is for the in-memory /history fetch path.
    // The localStorage cache seeding path uses `getHistoryForCache()`
    // instead, which returns an empty string on timeout/failure to preserve the last-known cache.
    @JavascriptInterface
    fun getHistory(): String {
        return try {
            // withTimeoutOrNull returns null after 5000 ms, which is then treated the same as a
            // block that returned null: an empty list is sent.
            val history = runBlocking { withTimeoutOrNull(5000L) { historyBlock() } }
            val safeHistory = history ?: emptyList()
            Logger.info("Providing history to widget: ${safeHistory.size} messages")
            gson.toJson(safeHistory)
        } catch (e: Exception) {
            // An exception gives "[]", the same output as empty or timed-out history.
            Logger.error("Failed to get history for widget", e)
            "[]"
        }
    }

    companion object {
        // Maps message type names to the numeric message type codes the
        // widget's localStorage cache expects; unmapped types fall back to 0.
        private val messageTypeCodes = mapOf(
            "text" to 0,
            "image" to 1,
            "file" to 2,
            "operator_info" to 30,
            "close_chat" to 21
        )

        // Accepts vendor-ish formats, normalized at runtime:
        // - 2015-09-27 11:41:16.0000000+06:00
        // - 2026-02-19T14:34:42.5648+00:00
        // - 2026-02-19 14:34:42.5648+00:00
        // - 2026-02-19 14:34:42+00:00
        private val timestampPattern = Regex(
            """^(\d{4}-\d{2}-\d{2})[ T](\d{2}:\d{2}:\d{2})(?:\.(\d+))?([+-]\d{2})(?::?(\d{2}))?$"""
        )

        private fun parseBackendTime(timeString: String?): Long? {
            if (timeString.isNullOrBlank()) return null
            val time = timeString.trim()

            // Format 1: dd.MM.yyyy HH:mm:ss (example: 20.02.2026 15:20:15)
            parseWithPattern("dd.MM.yyyy HH:mm:ss", time)?.let { return it }

            // Format 2: dd-MMM-yy HH:mm:ss (example: 20-Feb-26 15:20:15)
            parseWithPattern("dd-MMM-yy HH:mm:ss", time)?.let { return it }

            // Format 3: dd-MMM-yyyy HH:mm:ss (example: 20-Feb-2026 15:20:15)
            parseWithPattern("dd-MMM-yyyy HH:mm:ss", time)?.let { return it }

            // Format 4: ISO/offset fallback, normalized for SimpleDateFormat
            timestampPattern.find(time)?.let { m ->
                try {
                    val fraction3 = when {
                        // With no fraction digits the milliseconds become "000"; longer fractions
                        // are cut to three digits and shorter ones right-padded, so ".5648"
                        // becomes "564" and ".5" becomes "500", matching the SSS field.
                        m.groupValues[3].isEmpty() -> "000"
                        else -> m.groupValues[3].take(3).padEnd(3, '0')
                    }
                    // The offset is rebuilt as sign, hours and minutes with no colon for the Z
                    // field, so "+06:00" becomes "+0600" and a bare "+06" becomes "+0600".
                    val offset = "${m.groupValues[4]}${m.groupValues[5].ifEmpty { "00" }}"
                    val normalized = "${m.groupValues[1]} ${m.groupValues[2]}.$fraction3$offset"
                    // Only this path takes its zone from the string's own offset; the earlier
                    // patterns assume UTC.
                    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US)
                        .parse(normalized)
                        ?.time
                } catch (_: Exception) {
                    // falls through to the warning below
                }
            }

            // Reached both when no format matches and when the normalized ISO string fails to
            // parse; the caller then falls back to a synthetic time.
            Logger.warn("Could not parse backend time '$timeString'")
            return null
        }

        private fun parseWithPattern(pattern: String, time: String): Long? {
            return try {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Strict mode rejects out-of-range fields such as month 13 instead of rolling
                    // them into the next year.
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(time)?.time
            } catch (_: Exception) {
                null
            }
        }
    }

    // Optional objects (siteOperatorInfo/operatorFile) are emitted as real nested
    // JSON objects rather than a pre-joined string, and default to null -- not "" --
    // when absent.
    @JavascriptInterface
    fun getHistoryForCache(): String {
        val history = try {
            // A timeout yields null here rather than throwing, so it is handled by the null check
            // below instead of the catch.
            runBlocking { withTimeoutOrNull(5000L) { historyBlock() } }
        } catch (e: Exception) {
            // Don't seed the widget cache at all on failure, rather than emitting
            // an empty payload that would be indistinguishable from real, empty history.
            Logger.error("Failed to fetch history for widget cache; leaving cache untouched", e)
            return ""
        }
        if (history == null) {
            // Timed out waiting on the backend history response. Don't clear and don't
            // overwrite the cache; preserve the last-known history.
            Logger.warn("History fetch timed out; leaving widget cache untouched")
            return ""
        }
        if (history.isEmpty()) {
            // The client has no history -- tell the widget to clear any
            // residual cache rather than returning an empty update that leaves the old
            // conversation visible.
            Logger.info("Backend history empty; clearing widget cache")
            // This sentinel is distinct from the empty string used for failure and timeout, so the
            // widget can tell "clear the cache" apart from "leave it alone".
            return "__fenbelia_clear_cache__"
        }
        return try {
            // Synthetic timestamps, one second apart in message order, stand in for
            // backend times that cannot be parsed.
            val baseServerTime = System.currentTimeMillis()
            // Fallback times start history.size seconds before now and rise by one second per
            // index, so with 3 messages they are now-3000, now-2000 and now-1000 ms, all earlier
            // than the update's own "time".
            val firstMessageTime = baseServerTime - (history.size * 1000L)
            val prepared = history.mapIndexed { index, msg ->
                val safeButtons: List<String> = msg.buttons ?: emptyList()
                val siteOp = msg.siteOperatorInfo
                val siteOpJson = siteOp?.let { linkedMapOf<String, Any?>(
                    "operatorPhotoLink" to it.operatorPhotoLink,
                    "operatorName" to it.operatorName
                ) }
                val fileJson = msg.operatorFile?.let { linkedMapOf<String, Any?>(
                    "fileName" to it.fileName,
                    "contentLength" to it.contentLength
                ) }
                linkedMapOf<String, Any?>(
                    "id" to msg.id,
                    "text" to msg.text,
                    "type" to msg.type,
                    "buttons" to safeButtons,
                    "sentByClient" to msg.sentByClient,
                    "messageType" to (messageTypeCodes[msg.type] ?: 0),
                    "time" to (parseBackendTime(msg.time) ?: (firstMessageTime + (index * 1000L))),
                    "hideButtons" to safeButtons.isEmpty(),
                    "avatarLink" to siteOp?.operatorPhotoLink,
                    "operatorName" to siteOp?.operatorName,
                    "methodName" to msg.methodName,
                    "to" to msg.to,
                    "receiverId" to msg.receiverId,
                    "retryCount" to (msg.retryCount ?: 0),
                    "siteOperatorInfo" to siteOpJson,
                    "operatorFile" to fileJson
                )
            }
            val updateData = linkedMapOf<String, Any?>(
                "time" to baseServerTime,
                "messages" to prepared
            )
            Logger.info("Seeding ${prepared.size} history messages into widget cache")
            gson.toJson(updateData)
        } catch (e: Exception) {
            // A failure while building the payload gives the empty string, so the existing cache
            // is left untouched just as on a fetch failure.
            Logger.error("Failed to build history for widget cache", e)
            ""
        }
    }

    // Close chat
    @JavascriptInterface
    fun requestClose() {
        Logger.info("Widget requested chat close")
        listener.onCloseRequested()
    }
}
