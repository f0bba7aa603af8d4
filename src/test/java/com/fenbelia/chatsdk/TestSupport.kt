/*
 * Shared helpers for the SDK's Robolectric tests. Backend is a MockWebServer that answers by
 * method and path and records every request. freshSdk resets the ChatSDK singleton by reflection
 * and sets ANDROID_ID. waitFor polls while idling the main looper. request builds
 * WebResourceRequests, and withWebViewEngine installs a reflective WebView provider so
 * file-chooser results can be parsed. Tests call freshSdk before building screens and await
 * asynchronous effects with waitFor or Backend.request.
 */
package com.fenbelia.chatsdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import com.fenbelia.chatsdk.config.ChatConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.PreferencesStore
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** The chat backend for tests: answers by "METHOD path", records every request. */
class Backend {
    private val server = MockWebServer()
    /**
     * The defaults make registration give dev-1, the auth token "tok" and an empty history. Any
     * key not listed gets 404.
     */
    private val answers = mutableMapOf(
        "POST /api/device/register" to MockResponse().setBody("""{"deviceId":"dev-1"}"""),
        "POST /api/auth/token" to MockResponse().setBody("""{"token":"tok"}"""),
        "GET /api/chathistory" to MockResponse().setBody("[]"),
        "PUT /api/device/dev-1/token" to MockResponse(),
        "DELETE /api/device/dev-1" to MockResponse(),
        "DELETE /api/chathistory" to MockResponse()
    )
    /**
     * Thread-safe, because the server's dispatcher appends to it while tests read it.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The key uses encodedPath, which has no query. So "GET
                // /api/devices?internalId=user-1" matches the key "GET /api/devices".
                return answers["${request.method} ${request.requestUrl!!.encodedPath}"]?.clone()
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /**
     * The URL ends in "/", so callers append paths such as "api/devices" directly.
     */
    val url: String get() = server.url("/").toString()

    /**
     * Adds or replaces an answer. Without arguments it gives 200 with an empty body.
     */
    fun on(key: String, body: String = "", code: Int = 200) {
        answers[key] = MockResponse().setResponseCode(code).setBody(body)
    }

    /** Requests so far as "METHOD path?query". */
    fun calls(): List<String> = requests.map { "${it.method} ${it.path}" }

    /**
     * Waits for the first recorded request whose "METHOD path?query" starts with the key, so a key
     * without a query matches any query.
     */
    fun request(key: String): RecordedRequest = waitFor { requests.firstOrNull { "${it.method} ${it.path}".startsWith(key) } }
}

val app get() = RuntimeEnvironment.getApplication()

val prefs get() = PreferencesStore(app)

/**
 * The positional arguments are serviceUrl, widgetUrl, userId and channelId, in that order.
 */
fun config(backend: Backend, userId: String = "user-1") =
    ChatConfig(backend.url, "https://widget.example/chat.js", userId, "channel-1")

/** A fresh ChatSDK (the singleton outlives a test), initialized with the config when given. */
fun freshSdk(config: ChatConfig? = null): ChatSDK {
    // Clears the private static sharedInstance, so the next ChatSDK.instance builds a new SDK.
    ChatSDK::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    // Registration sends this ANDROID_ID as its deviceId.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
    return ChatSDK.instance.also { sdk -> config?.let { sdk.initialize(app, it) } }
}

/** Runs the main looper until the check gives a value; 5 s at the most. */
fun <T : Any> waitFor(check: () -> T?): T {
    // 250 rounds of 20 ms each make about 5 s before the AssertionError.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        check()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * mainFrame decides isForMainFrame, which the error handling checks.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Plays the WebView engine's part in FileChooserParams.parseResult, which Robolectric lacks. */
fun <T> withWebViewEngine(block: () -> T): T {
    // Builds a dynamic proxy for an interface looked up by name. Each call goes to answer with the
    // method's name and arguments.
    fun proxy(name: String, answer: (String, Array<Any?>?) -> Any?): Any {
        val type = Class.forName(name)
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) }
    }
    val statics = proxy("android.webkit.WebViewFactoryProvider\$Statics") { name, args ->
        val data = (args!![1] as Intent?)?.data
        // Returns the intent's data as a one-element array only for RESULT_OK with data set, and
        // null otherwise.
        if (name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
    }
    // The provider answers only getStatics. Every other method returns null.
    val provider = proxy("android.webkit.WebViewFactoryProvider") { name, _ -> if (name == "getStatics") statics else null }
    val field = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
    field.set(null, provider)
    try {
        return block()
    } finally {
        // The static provider is cleared again even if the block throws, so later tests run
        // without it.
        field.set(null, null)
    }
}

/** A host app's screen, with the AppCompat theme a host gives it. */
class HostActivity : androidx.appcompat.app.AppCompatActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // AppCompatActivity requires an AppCompat theme, and it has to be set before
        // super.onCreate.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
    }
}
