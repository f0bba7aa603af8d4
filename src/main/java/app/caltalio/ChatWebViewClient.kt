/*
 * Drives the chat WebView for its owner. Link clicks are routed to an external-link handler, and a
 * request for the bundled emoji font is answered from app assets. Each finished page other than
 * about:blank triggers a history fetch whose result is injected as config. The fetch runs on the
 * owner's coroutine scope, waits at most five seconds and falls back to an empty list, then
 * switches to the main thread for injection. Load errors in the main frame, or at the widget URL,
 * are passed to the owner's message callback.
 */
package app.caltalio

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import device.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ChatWebViewClient(private val owner: CaltaLio) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Returning true stops the WebView from loading the URL itself, so openExternalLink
        // decides for every navigation.
        return CaltaLio.openExternalLink(view, request.url)
    }

    // Serve the bundled Noto Color Emoji font directly to the widget's WebView.
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val path = request.url.path
        // Matches on the path suffix only, so the request's host and query are ignored.
        if (path != null && path.endsWith("/__fenbelia_local/NotoColorEmoji.ttf")) {
            Logger.info("Serving bundled emoji font to widget")
            return try {
                val input = view.context.assets.open("fonts/NotoColorEmoji.ttf")
                WebResourceResponse("font/ttf", null, input).apply {
                    // The wildcard CORS header lets the widget page use the font across origins,
                    // and the long max-age lets it be cached.
                    responseHeaders = mapOf(
                        "Access-Control-Allow-Origin" to "*",
                        "Cache-Control" to "max-age=31536000"
                    )
                }
            } catch (e: Exception) {
                Logger.error("Failed to serve bundled emoji font", e)
                // Returning null makes the WebView load the request over the network as usual.
                null
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.info("WebView: page load started: $url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.info("WebView: page loaded: $url")

        // Skip config injection for about:blank
        if (url == "about:blank") return

        // Clear browser history so there is no WebView-level back navigation.
        view?.clearHistory()

        // Fetch chat history and wait for it (with timeout) before injecting
        // config, so the widget always starts with messages already populated.
        owner.scope.launch {
            // Both a thrown error and a timeout give null here, so the elvis below supplies an
            // empty list.
            val history = withTimeoutOrNull(5000) {
                runCatching {
                    owner.historyLoader()
                }.getOrElse { e ->
                    Logger.error("Failed to load chat history", e)
                    null
                }
            } ?: run {
                Logger.warn("Chat history fetch timed out or failed, opening chat without history")
                emptyList()
            }

            // Switches to the main thread before handing the history to injectConfig.
            withContext(Dispatchers.Main) {
                owner.injectConfig(history)
            }
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        Logger.error(
            "WebView error: ${error.errorCode} - ${error.description} at ${request.url}",
            null
        )

        // Subresource errors are dropped unless their URL equals the widget URL, while main-frame
        // errors always reach the callback.
        if (
            !request.isForMainFrame &&
            request.url.toString() != owner.widgetUrl
        ) return
        // A missing description is reported as an empty string.
        owner.messageCallback?.invoke(error.description?.toString() ?: "")
    }
}
