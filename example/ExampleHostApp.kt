// The README's example: one short host app doing the host's part, run through Robolectric (the
// Android host here) against the chat backend stand-in in stubs/backend. Settings (system
// properties): example.history, the backend's history file; example.user, the user to sign in.
package example

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import backend.ChatBackend
import com.fenbelia.chatsdk.ChatSDK
import com.fenbelia.chatsdk.R
import com.fenbelia.chatsdk.config.ChatConfig
import com.fenbelia.chatsdk.ui.ChatActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs as one JUnit test under Robolectric. It signs a user in through a host activity and opens
 * the chat, then goes through push, token refresh, user switch and logout, printing numbered
 * steps. Backend effects appear only after the SDK's calls return, so each one is polled with
 * waitFor.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {

    /** The host app's screen: starts the SDK and opens the chat, as a real app does. */
    class HostActivity : AppCompatActivity() {
        /**
         * The extras are force-unwrapped, so an intent without "serviceUrl" or "userId" throws a
         * NullPointerException here.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            // AppCompatActivity requires an AppCompat theme, and it has to be set before
            // super.onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
            // initialize has to come before openChat. Called earlier, openChat only reports an
            // IllegalStateException through onError.
            ChatSDK.instance.initialize(
                this,
                ChatConfig(
                    serviceUrl = intent.getStringExtra("serviceUrl")!!,
                    widgetUrl = "https://widget.example/chat.js",
                    userId = intent.getStringExtra("userId")!!,
                    channelId = "support"
                )
            )
            ChatSDK.instance.openChat(this)
        }
    }

    private val http = OkHttpClient()

    @Test
    fun run() {
        val historyFile = File(System.getProperty("example.history") ?: "example/history.json")
        // The users are the top-level keys of the history JSON. first() is reached only when
        // example.user is unset, and it throws when there are no keys.
        val users = historyFile.reader().use { JsonParser.parseReader(it).asJsonObject.keySet().toList() }
        val user = System.getProperty("example.user") ?: users.first()
        // Takes the first other key, or else appends "-2": with one key "u1", the second user is
        // "u1-2".
        val secondUser = users.firstOrNull { it != user } ?: "$user-2"
        val backend = ChatBackend(historyFile).start()
        val app = RuntimeEnvironment.getApplication()
        // The Android system's part: the device's id, the activities, the WebView engine.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        val intent = Intent(app, HostActivity::class.java)
            .putExtra("serviceUrl", backend.url).putExtra("userId", user)
        // setup() runs create, start and resume, so onCreate initializes the SDK and opens the
        // chat.
        val host = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
        // device() gives null while the backend answers 404, so the poll lasts until registration
        // has reached the backend.
        println("1. Backend registered the device of $user: ${waitFor { device(backend, user) }}")

        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        println("2. Chat screen title: ${chat.supportActionBar?.title}")
        val webView = chat.findViewById<WebView>(R.id.webView)
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        // Greedy .* captures everything after "var cfg = " up to the last semicolon on that line.
        println("3. Widget config in the page: ${Regex("var cfg = (.*);").find(page)!!.groupValues[1]}")

        // Robolectric never finishes a page load, so onPageFinished is called by hand to start the
        // history injection.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://widget.example/chat.js")
        val script = waitFor { shadowOf(webView).lastEvaluatedJavascript?.takeIf { "config.history" in it } }
        val history = JsonParser.parseString(Regex("config.history = (.*);").find(script)!!.groupValues[1])
        println("4. History injected into the widget (${history.asJsonArray.size()} messages):")
        history.asJsonArray.map { it.asJsonObject }.forEach { message ->
            val operator = message["SiteOperatorInfo"]?.asJsonObject
            // Messages without SiteOperatorInfo are shown as the signed-in user's.
            val who = if (operator == null) user else
                "${operator["OperatorName"]?.asString} (photo ${operator["OperatorPhotoLink"].asString})"
            println("   $who: ${message["text"].asString}")
        }

        // The host's messaging service hands on a push and a new token.
        ChatSDK.instance.handleRemoteMessage(
            RemoteMessage(mapOf("title" to "FenbeliaSDKPush", "body" to "An operator answered your question"))
        )
        // The notification just posted by handleRemoteMessage is the last one in the list.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        println("5. Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}: " +
            notification.extras.getString(Notification.EXTRA_TEXT))

        ChatSDK.instance.handleNewToken("token-from-host-refresh")
        // Polls until the backend's device record holds the new token.
        println("6. Token the backend holds after the refresh: " +
            waitFor { device(backend, user)?.takeIf { "token-from-host-refresh" in it } })

        ChatSDK.instance.registrateUser(secondUser)
        println("7. Backend registered the device of $secondUser: ${waitFor { device(backend, secondUser) }}")

        ChatSDK.instance.logout()
        // waitFor needs a non-null value, so the missing device, which answers 404, is mapped to
        // true.
        waitFor { if (device(backend, secondUser) == null) true else null }
        println("8. After logout the backend has no device for $secondUser")
        backend.stop()
    }

    /** The backend's device record for the user, as the SDK would read it, or null (404). */
    private fun device(backend: ChatBackend, userId: String): String? =
        http.newCall(Request.Builder().url("${backend.url}api/devices?internalId=$userId").build())
            .execute().use { if (it.isSuccessful) it.body!!.string() else null }

    /** Runs the main looper until the check gives a value; 10 s at the most. */
    private fun <T : Any> waitFor(check: () -> T?): T {
        // 100 rounds of 100 ms each make about 10 s before the AssertionError.
        repeat(100) {
            // Runs the tasks posted to the main looper, so their effects are in place before the
            // check.
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }
}
