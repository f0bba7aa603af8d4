/*
 * Checks ChatSDK's public calls against the test Backend: initialize, registrateUser, logout, push
 * and token handling, calls made before initialize, and Logger levels. Each test starts from
 * freshSdk. Backend calls finish only after the SDK's methods return, so effects are awaited with
 * waitFor or Backend.request before they are asserted. Stored state is read back through prefs.
 */
package com.fenbelia.chatsdk

import android.app.Notification
import android.app.NotificationManager
import com.fenbelia.chatsdk.ui.ChatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import device.Logger
import logging.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChatSdkTest {
    private val backend = Backend()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun registered(): ChatSDK {
        val sdk = freshSdk(config(backend))
        // Registration is finished once a device id is stored.
        waitFor { prefs.getDeviceId() }
        return sdk
    }

    @Test
    fun initializeRegistersTheDeviceAndDeletesOutdatedHistory() {
        freshSdk(config(backend).copy(chatHistoryLifeTime = 30))
        assertEquals("dev-1", waitFor { prefs.getDeviceId() })
        // The lookup comes first. The default Backend answers it with 404, so the SDK then
        // registers.
        assertTrue("GET /api/devices?internalId=user-1" in backend.calls())
        val registration = JsonParser.parseString(backend.request("POST /api/device/register").body.readUtf8())
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(
            mapOf("internalId" to "user-1", "fcmToken" to token, "deviceId" to "android-1"),
            registration.asJsonObject.entrySet().associate { it.key to it.value.asString }
        )
        assertEquals(token, waitFor { prefs.getFcmToken() })
        assertEquals("user-1", prefs.getUserId())
        val deletion = backend.request("DELETE /api/chathistory")
        // chatHistoryLifeTime = 30 becomes lifeTimeMinutes=30 next to the user's internalId.
        assertEquals("/api/chathistory?internalId=user-1&lifeTimeMinutes=30", deletion.path)
        assertEquals("Bearer tok", deletion.getHeader("Authorization"))
    }

    @Test
    fun initializeWithoutHistoryLifetimeDeletesNothing() {
        registered()
        // There is no event to wait for when a call must be absent, so a fixed pause gives any
        // stray request time to arrive.
        Thread.sleep(200)
        assertFalse(backend.calls().any { "chathistory" in it })
    }

    @Test
    fun registrateUserClearsLocalDataAndRegistersTheNewUser() {
        val sdk = registered()
        // The new answer makes the re-registration store dev-2, which the next lines wait for.
        backend.on("POST /api/device/register", """{"deviceId":"dev-2"}""")
        sdk.registrateUser("user-2")
        waitFor { prefs.getDeviceId()?.takeIf { it == "dev-2" } }
        assertEquals("user-2", prefs.getUserId())
        assertEquals("user-2", sdk.config.userId)
        assertTrue("GET /api/devices?internalId=user-2" in backend.calls())
    }

    @Test
    fun logoutDeletesTheDeviceAndClearsLocalDataAndToken() {
        val sdk = registered()
        val token = FirebaseMessaging.getInstance().token.result
        sdk.logout()
        backend.request("DELETE /api/device/dev-1")
        // The Firebase token changes after logout, so the old token was dropped.
        waitFor { FirebaseMessaging.getInstance().token.result.takeIf { it != token } }
        // Logout leaves no stored preferences at all.
        assertTrue(prefs.prefs.all.isEmpty())
    }

    @Test
    fun pushMessagePostsANotificationThatOpensTheChat() {
        freshSdk(config(backend)).handleRemoteMessage(
            RemoteMessage(mapOf("title" to "FenbeliaSDKPush", "body" to "Your answer is here"))
        )
        val notification = notifications.single()
        assertEquals("Your answer is here", notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens ChatActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun pushWithoutTheSdkTitleOrABodyPostsNothing() {
        val sdk = freshSdk(config(backend))
        sdk.handleRemoteMessage(RemoteMessage(mapOf("title" to "Other", "body" to "b")))
        // Nothing is posted when the title is not the SDK's marker or the body is missing.
        sdk.handleRemoteMessage(RemoteMessage(mapOf("title" to "FenbeliaSDKPush")))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newTokenReachesTheBackend() {
        registered().handleNewToken("token-2")
        assertEquals("""{"fcmToken":"token-2"}""", backend.request("PUT /api/device/dev-1/token").body.readUtf8())
        waitFor { prefs.getFcmToken()?.takeIf { it == "token-2" } }
    }

    @Test
    fun callsBeforeInitializeReportThroughOnError() {
        // No config is given, so the SDK stays uninitialized.
        val sdk = freshSdk()
        val errors = mutableListOf<Exception>()
        sdk.onError = { errors += it }
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        sdk.openChat(host)
        sdk.registrateUser("user-2")
        sdk.logout()
        // openChat, registrateUser and logout each report an IllegalStateException through onError
        // instead of throwing, and openChat starts nothing.
        assertEquals(3, errors.count { it is IllegalStateException })
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun secondInitializeIsIgnored() {
        val sdk = registered()
        // A second initialize keeps the first config and the stored user.
        sdk.initialize(app, config(backend, "user-2"))
        assertEquals("user-1", sdk.config.userId)
        assertEquals("user-1", prefs.getUserId())
    }

    @Test
    fun eachLogLevelLetsThroughWhatItSays() {
        val expected = mapOf(LogLevel.NONE to "", LogLevel.INFO to "iwe", LogLevel.DEBUG to "diwe")
        try {
            for ((level, letters) in expected) {
                ShadowLog.clear()
                Logger.level = level
                Logger.debug("d")
                Logger.info("i")
                Logger.warn("w")
                Logger.error("e", null)
                assertEquals(letters, ShadowLog.getLogsForTag("ChatSDK").filter { it.msg.length == 1 }.joinToString("") { it.msg })
            }
        } finally {
            // Logger.level is global and outlives the test, so it is put back to INFO.
            Logger.level = LogLevel.INFO
        }
    }
}
