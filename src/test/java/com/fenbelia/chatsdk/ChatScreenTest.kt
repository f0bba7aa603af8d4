/*
 * Drives the SDK's chat screen under Robolectric against the test Backend. Each test resets the
 * SDK through freshSdk, builds ChatActivity or ChatFragment, and then plays the WebView's part by
 * hand. It calls the clients the SDK installed on the view, such as onPageFinished,
 * onReceivedError, onConsoleMessage, onShowFileChooser and shouldOverrideUrlLoading. It then
 * checks what the screen, the page and the backend saw. Robolectric's WebView runs no JavaScript,
 * so loaded pages and evaluated scripts are read back from its shadow instead.
 */
package com.fenbelia.chatsdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fenbelia.chatsdk.ui.ChatActivity
import com.fenbelia.chatsdk.ui.ChatFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import widget.WidgetBridge
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, answers and
     * recorded requests.
     */
    private val backend = Backend()

    /**
     * freshSdk has to run before the activity is built, because the screen takes its config from
     * ChatSDK.instance.
     */
    private fun chatScreen(): ActivityController<ChatActivity> {
        freshSdk(config(backend))
        return Robolectric.buildActivity(ChatActivity::class.java).setup()
    }

    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Robolectric never finishes a page load, so onPageFinished is called by hand. The SDK answers
     * by evaluating a script that assigns config.history, and this helper polls until that script
     * appears.
     */
    private fun injectedHistory(webView: WebView): String {
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://widget.example/chat.js")
        return waitFor { shadowOf(webView).lastEvaluatedJavascript?.takeIf { "config.history" in it } }
    }

    @Test
    fun openChatShowsTheWidgetAndInjectsTheHistory() {
        backend.on(
            "GET /api/chathistory",
            """[{"id":"m1","text":"How can I help?","sentByClient":false,"SiteOperatorInfo":{"OperatorPhotoLink":""}}]"""
        )
        val sdk = freshSdk(config(backend).copy(chatHeaderTitle = "Help desk"))
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // openChat only sends an intent. The next line builds ChatActivity from the intent that
        // shadowOf(host).nextStartedActivity returns.
        sdk.openChat(host)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals("Help desk", chat.supportActionBar!!.title)
        val webView = chat.binding.webView
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // A .js widget URL is wrapped in a generated page whose base URL is the widget URL. That
        // page carries the config JSON and a script tag for the widget.
        assertEquals("https://widget.example/chat.js", page.baseUrl)
        assertTrue(""""channelId":"channel-1"""" in page.data)
        assertTrue("""<script src="https://widget.example/chat.js"></script>""" in page.data)
        // The bridge has to be registered under the name AndroidBridge, because that is the name
        // this test looks it up by.
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WidgetBridge)

        val script = injectedHistory(webView)
        assertTrue("How can I help?" in script && "Localiser-300x300.png" in script)
        // The history request carries the bearer token from the default POST /api/auth/token
        // answer, which is "tok".
        assertEquals("Bearer tok", backend.request("GET /api/chathistory?internalId=user-1").getHeader("Authorization"))
    }

    @Test
    fun toolbarHiddenAndHtmlWidgetLoadedAsIs() {
        // The upper-case ".HTML" shows that the extension check ignores case. Such a URL is loaded
        // directly with loadUrl.
        freshSdk(config(backend).copy(showToolbar = false, widgetUrl = "https://widget.example/chat.HTML"))
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        assertEquals(View.GONE, chat.binding.toolbar.visibility)
        assertEquals("https://widget.example/chat.HTML", shadowOf(chat.binding.webView).lastLoadedUrl)
        // No generated page is loaded for a URL that is loaded directly.
        assertNull(shadowOf(chat.binding.webView).lastLoadDataWithBaseURL)
    }

    @Test
    fun chatFragmentShowsTheWidgetAndItsErrors() {
        freshSdk(config(backend))
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ChatFragment()
        // commitNow attaches the fragment at once, so requireView works on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val webView = fragment.requireView().findViewById<WebView>(R.id.webView)!!
        assertTrue(""""clientId":"user-1"""" in shadowOf(webView).lastLoadDataWithBaseURL.data)
        // The default Backend history is "[]", so the injected script assigns an empty array.
        assertTrue("config.history = []" in injectedHistory(webView))

        // The error is reported from another thread. The status view only shows it after the main
        // looper is idled.
        thread { fragment.onWidgetError("offline") }.join()
        shadowOf(Looper.getMainLooper()).idle()
        val status = fragment.requireView().findViewById<TextView>(R.id.connectionStatus)!!
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals("Could not load the chat: offline", status.text.toString())
        // false means the fragment does not consume back, since its WebView has no history to go
        // back through.
        assertFalse(fragment.onBackPressed())
        host.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // An error that arrives after the fragment is removed must not throw, or the test fails.
        fragment.onWidgetError("late")
    }

    @Test
    fun onlyAMainFrameErrorShowsTheErrorContainerAndRetryReloads() {
        val chat = chatScreen().get()
        val webView = chat.binding.webView
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(webView).webViewClient
        client.onReceivedError(webView, request("https://cdn.example/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, chat.binding.errorContainer.visibility)
        client.onReceivedError(webView, request("https://widget.example/"), error)
        assertEquals(View.VISIBLE, chat.binding.errorContainer.visibility)

        val page = shadowOf(webView).lastLoadDataWithBaseURL
        chat.binding.retryButton.performClick()
        assertEquals(View.GONE, chat.binding.errorContainer.visibility)
        // Retry reloads the page, so the shadow holds a new load record, not the one saved before
        // the click.
        assertNotSame(page, shadowOf(webView).lastLoadDataWithBaseURL)
    }

    @Test
    fun closeRequestAndBackWithoutHistoryCloseTheScreen() {
        val byWidget = chatScreen().get()
        (shadowOf(byWidget.binding.webView).getJavascriptInterface("AndroidBridge") as WidgetBridge).requestClose()
        assertTrue(byWidget.isFinishing)

        val byBack = chatScreen().get()
        // Back finishes the screen when the WebView has no history.
        byBack.onBackPressedDispatcher.onBackPressed()
        assertTrue(byBack.isFinishing)

        val byButton = chatScreen()
        var closes = 0
        ChatSDK.instance.onClose = { closes++ }
        byButton.get().binding.closeButton.performClick()
        assertTrue(byButton.get().isFinishing)
        byButton.pause().stop().destroy()
        // The close button and the later destroy both end the screen, yet onClose runs only once.
        assertEquals(1, closes)
    }

    @Test
    fun connectionDropReloadsOnResumeAndTheScreenTearsDown() {
        val controller = chatScreen()
        val webView = controller.get().binding.webView
        val page = { shadowOf(webView).lastLoadDataWithBaseURL }
        val first = page()
        controller.pause().resume()
        // Pausing and resuming without a dropped connection keeps the same load record, so no
        // reload happened.
        assertSame(first, page())

        // The SDK treats this console text as a dropped connection, and the next resume then
        // reloads the page.
        val drop = ConsoleMessage("hub: WebSocket closed (1006)", "chat.js", 9, ConsoleMessage.MessageLevel.LOG)
        shadowOf(webView).webChromeClient!!.onConsoleMessage(drop)
        controller.pause().resume()
        val second = page()
        assertNotSame(first, second)

        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        controller.restart().resume()
        assertNotSame(second, page())

        var closed = false
        ChatSDK.instance.onClose = { closed = true }
        controller.pause().stop().destroy()
        // Destroy removes the JavaScript interface and calls onClose.
        assertNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        assertTrue(closed)
    }

    @Test
    fun consoleTextIsRedactedBeforeLogging() {
        val webView = chatScreen().get().binding.webView
        // Only the internalId value is masked in the logged text. The other query parameters are
        // kept as they are.
        val message = ConsoleMessage("load failed: ?internalId=secret-42&x=1", "chat.js", 3, ConsoleMessage.MessageLevel.ERROR)
        shadowOf(webView).webChromeClient!!.onConsoleMessage(message)
        val logged = ShadowLog.getLogsForTag("ChatSDK").last().msg
        assertTrue("internalId=***&x=1" in logged)
        assertFalse("secret-42" in logged)
    }

    @Test
    fun pickedFileGoesBackToThePageAndAReplacedChooserIsCancelled() {
        val chat = chatScreen().get()
        val webView = chat.binding.webView
        val answers = mutableListOf<List<Uri>?>()
        // withWebViewEngine is needed here because FileChooserParams.parseResult, which turns the
        // picked result into URIs, needs a WebView provider.
        withWebViewEngine {
            repeat(2) {
                assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, { answers += it?.toList() }, params))
            }
            assertEquals(listOf(null), answers)
            val started = shadowOf(chat).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            // The picked URI goes to the callback of the second chooser.
            shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/7")))
        }
        assertEquals(listOf(null, listOf(Uri.parse("content://files/7"))), answers)
    }

    @Test
    fun withNoAppToPickAFileThePageIsAnsweredOnce() {
        val webView = chatScreen().get().binding.webView
        val chrome = shadowOf(webView).webChromeClient!!
        val answers = mutableListOf<List<Uri>?>()
        withWebViewEngine {
            // With checkActivities(true), starting an intent that no activity resolves throws. The
            // screen still returns true and answers the page with null.
            shadowOf(app).checkActivities(true)
            assertTrue(chrome.onShowFileChooser(webView, { answers += it?.toList() }, params))
            shadowOf(app).checkActivities(false)
            // A later chooser must not answer the first callback a second time. answers stays
            // [null].
            chrome.onShowFileChooser(webView, {}, params)
        }
        assertEquals(listOf(null), answers)
    }

    @Test
    fun httpLinksDownloadsAndPopupsOpenOutsideOtherSchemesDoNot() {
        val webView = chatScreen().get().binding.webView
        val client = shadowOf(webView).webViewClient
        val opened = { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString }
        // http and https links are handled outside the page: the call returns true and starts
        // ACTION_VIEW with the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://help.example/faq")))
        assertEquals("https://help.example/faq", opened())
        // Other schemes such as javascript: stay in the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("javascript:void(0)")))
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(webView).downloadListener.onDownloadStart("http://files.example/a.zip", "", "", "application/zip", 1)
        assertEquals("http://files.example/a.zip", opened())

        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // The SDK puts a new popup WebView into the transport. Links opened in that popup are also
        // handed to ACTION_VIEW.
        assertTrue(shadowOf(webView).webChromeClient!!.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://docs.example/a.pdf")))
        assertEquals("https://docs.example/a.pdf", opened())
    }

    @Test
    fun bundledEmojiFontIsServedToThePage() {
        val webView = chatScreen().get().binding.webView
        val client = shadowOf(webView).webViewClient
        // Requests under the __fenbelia_local path are answered from the app's assets, with the
        // font's MIME type.
        val font = client.shouldInterceptRequest(webView, request("https://widget.example/__fenbelia_local/NotoColorEmoji.ttf"))!!
        assertEquals("font/ttf", font.mimeType)
        assertArrayEquals(File("src/main/assets/fonts/NotoColorEmoji.ttf").readBytes(), font.data.readBytes())
        // Any other URL gets null, so the WebView loads it itself.
        assertNull(client.shouldInterceptRequest(webView, request("https://widget.example/style.css")))
    }
}
