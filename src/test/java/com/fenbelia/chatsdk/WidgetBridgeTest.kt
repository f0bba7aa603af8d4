/*
 * Tests WidgetBridge's JavaScript-facing methods directly, without a WebView. The history lambda
 * given to each bridge plays the backend, and the JSON strings returned by getHistoryForCache,
 * getHistory and getWidgetConfig are parsed with Gson and checked.
 */
package com.fenbelia.chatsdk

import com.fenbelia.chatsdk.network.models.ChatMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import widget.WidgetBridge
import widget.WidgetCallbacks
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class WidgetBridgeTest {
    /**
     * Callbacks that do nothing, since these tests check only returned values.
     */
    private val callbacks = object : WidgetCallbacks {
        override fun onWidgetReady() {}
        override fun onWidgetError(message: String) {}
        override fun onCloseRequested() {}
    }

    private fun bridge(history: suspend () -> List<ChatMessage>?) = WidgetBridge(callbacks, history)

    /**
     * Only type and time vary. Every other field is fixed or null.
     */
    private fun message(type: String?, time: String?) =
        ChatMessage("m", "hi", type, time, false, null, null, null, null, null, null, null)

    /**
     * Splits the cache JSON into its "time" stamp and its message objects.
     */
    private fun cached(vararg messages: ChatMessage): Pair<Long, List<JsonObject>> {
        val cache = JsonParser.parseString(bridge { messages.toList() }.getHistoryForCache()).asJsonObject
        return cache["time"].asLong to cache["messages"].asJsonArray.map { it.asJsonObject }
    }

    private fun millis(instant: String) = Instant.parse(instant).toEpochMilli()

    @Test
    fun historyForCacheParsesTimesAndMapsTypeCodes() {
        val (now, messages) = cached(
            message("text", "20.02.2026 15:20:15"),
            message("image", "2015-09-27 11:41:16.0000000+06:00"),
            message("close_chat", "yesterday"),
            message("sticker", null)
        )
        // The type mapping: "text" gives 0, "image" gives 1 and "close_chat" gives 21. The
        // unlisted "sticker" also gives 0.
        assertEquals(listOf(0, 1, 21, 0), messages.map { it["messageType"].asInt })
        // A time without an offset is read as UTC, and +06:00 is converted: 11:41:16 becomes
        // 05:41:16Z. Unparsed or null times are set from the cache time. Here the third message
        // gets now − 2000 ms and the last gets now − 1000 ms.
        assertEquals(
            listOf(millis("2026-02-20T15:20:15Z"), millis("2015-09-27T05:41:16Z"), now - 2000, now - 1000),
            messages.map { it["time"].asLong }
        )
    }

    @Test
    fun eachNamedTimeFormatParses() {
        val (_, messages) = cached(
            message("text", "20-Feb-26 15:20:15"),
            message("text", "20-Feb-2026 15:20:15"),
            message("text", "2026-02-19T14:34:42.5648+00:00"),
            message("text", "2026-02-19 14:34:42+0530"),
            message("text", "2026-02-19 14:34:42.5-03")
        )
        // A two-digit year 26 means 2026. The fraction .5648 is cut to .564. 14:34:42+0530 becomes
        // 09:04:42Z, and 14:34:42.5-03 becomes 17:34:42.500Z.
        assertEquals(
            listOf("2026-02-20T15:20:15Z", "2026-02-20T15:20:15Z", "2026-02-19T14:34:42.564Z",
                "2026-02-19T09:04:42Z", "2026-02-19T17:34:42.500Z").map(::millis),
            messages.map { it["time"].asLong }
        )
    }

    @Test
    fun failedTimedOutAndEmptyHistoryAnswers() {
        // A failing or null history gives an empty string. An empty list gives the clear-cache
        // marker instead.
        assertEquals("", bridge { throw IllegalStateException("down") }.getHistoryForCache())
        assertEquals("", bridge { null }.getHistoryForCache())
        assertEquals("__fenbelia_clear_cache__", bridge { emptyList() }.getHistoryForCache())
        // getHistory answers a failure with an empty JSON array.
        assertEquals("[]", bridge { throw IllegalStateException("down") }.getHistory())
    }

    @Test
    fun optionalConfigFieldsAppearOnlyWhenSet() {
        val backend = Backend()
        freshSdk(config(backend))
        val plain = JsonParser.parseString(bridge { null }.getWidgetConfig()).asJsonObject
        assertEquals("user-1", plain["clientId"].asString)
        // Unset optional fields are left out of the config, not written as null.
        assertFalse(plain.has("widgetMainThemeColor") || plain.has("welcomeMessage") || plain.has("localStorageLifeTime"))

        freshSdk(
            config(backend).copy(
                widgetMainThemeColor = "#112233", chatHistoryLifeTime = 60,
                welcomeMessageText = "Hi!", welcomeMessageButtons = listOf("Order", "Refund")
            )
        )
        val set = JsonParser.parseString(bridge { null }.getWidgetConfig()).asJsonObject
        assertEquals("#112233", set["widgetMainThemeColor"].asString)
        // chatHistoryLifeTime appears as localStorageLifeTime.
        assertEquals(60, set["localStorageLifeTime"].asInt)
        // The welcome text and buttons are combined into one object.
        assertEquals("""{"text":"Hi!","buttons":["Order","Refund"]}""", set["welcomeMessage"].toString())
    }
}
