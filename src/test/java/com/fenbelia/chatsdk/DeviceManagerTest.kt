/*
 * Tests DeviceManager and ChatHistoryLoader directly, with a ChatApiClient pointed at the test
 * Backend. Their suspend functions are called through runBlocking, so each call has finished
 * before the exact list of recorded requests is compared. The manager reads and writes the device
 * id and token through prefs, and it takes its config from the lambda.
 */
package com.fenbelia.chatsdk

import app.chat.network.ChatApiClient
import app.chat.network.ChatHistoryLoader
import app.push.FcmTokenManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registration.DeviceManager

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
    private val backend = Backend()
    /**
     * The last argument is a lambda, so the manager asks for its config whenever it needs it.
     */
    private val manager = DeviceManager(app, prefs, ChatApiClient(backend.url), FcmTokenManager()) { config(backend) }
    private val token get() = FirebaseMessaging.getInstance().token.result

    @Test
    fun deviceFoundOnTheServerIsAdoptedAndAFailedLookupRegistersNothing() {
        // The server already knows dev-9, with the token "old". The manager adopts that id and
        // PUTs the current token, because it differs.
        backend.on("GET /api/devices", """{"id":"dev-9","userId":"user-1","fcmToken":"old","createdAt":"x"}""")
        backend.on("PUT /api/device/dev-9/token")
        runBlocking { manager.ensureDeviceRegistered() }
        assertEquals("dev-9", prefs.getDeviceId())
        assertEquals(listOf("GET /api/devices?internalId=user-1", "PUT /api/device/dev-9/token"), backend.calls())

        prefs.clear()
        // Local data and recorded requests are reset so the second case starts clean.
        backend.requests.clear()
        // A failed lookup (500) is followed by no register call, and no id is stored.
        backend.on("GET /api/devices", code = 500)
        runBlocking { manager.ensureDeviceRegistered() }
        assertEquals(listOf("GET /api/devices?internalId=user-1"), backend.calls())
        assertNull(prefs.getDeviceId())
    }

    @Test
    fun storedDeviceOnlySyncsAChangedToken() {
        prefs.saveDeviceId("dev-1")
        prefs.saveFcmToken(token)
        runBlocking { manager.ensureDeviceRegistered() }
        // A stored id whose stored token matches Firebase's needs no request.
        assertEquals(emptyList<String>(), backend.calls())

        prefs.saveFcmToken("stale")
        // With a stale stored token, the manager sends one PUT and then stores the current token.
        runBlocking { manager.ensureDeviceRegistered() }
        assertEquals(listOf("PUT /api/device/dev-1/token"), backend.calls())
        assertEquals(token, prefs.getFcmToken())
    }

    @Test
    fun tokenRefreshBeforeRegistrationIsDroppedAndAFailedUpdateNotStored() {
        // Without a stored device id, the refresh sends nothing.
        runBlocking { manager.refreshToken("token-2") }
        assertEquals(emptyList<String>(), backend.calls())

        prefs.saveDeviceId("dev-1")
        backend.on("PUT /api/device/dev-1/token", code = 500)
        runBlocking { manager.refreshToken("token-2") }
        assertEquals(listOf("PUT /api/device/dev-1/token"), backend.calls())
        // The PUT failed, so the new token is not stored.
        assertNull(prefs.getFcmToken())
    }

    @Test
    fun historyLoaderGivesAMissingOperatorPhotoTheDefault() {
        backend.on(
            "GET /api/chathistory",
            """[{"id":"1","sentByClient":false,"SiteOperatorInfo":{"OperatorPhotoLink":""}},
                {"id":"2","sentByClient":false,"SiteOperatorInfo":{"OperatorName":"B"}},
                {"id":"3","sentByClient":false,"SiteOperatorInfo":{"OperatorPhotoLink":"https://p.example/c.png"}},
                {"id":"4","sentByClient":true}]"""
        )
        val history = runBlocking { ChatHistoryLoader(ChatApiClient(backend.url), "user-1").loadHistory() }
        val default = "https://pictures.example/0/Localiser-300x300.png"
        assertEquals(
            listOf(default, default, "https://p.example/c.png", null),
            history.map { it.siteOperatorInfo?.operatorPhotoLink }
        )
        // The loader fetches an auth token first, posting the user's internalId.
        assertEquals("""{"internalId":"user-1"}""", backend.request("POST /api/auth/token").body.readUtf8())
    }
}
