/*
 * Hosts a chat widget inside an Android WebView and drives that WebView through its lifecycle.
 * setupWebView configures the settings, attaches the bridge under the name AndroidBridge and
 * installs the page and chrome clients. loadWidget then either opens an .html URL directly or
 * builds a host page that prepares the page, seeds config and history from the bridge, and loads
 * the widget script last. The resume, pause, background and teardown methods map app lifecycle
 * events onto the WebView and coordinate reloads through the shared volatile connectionLost flag
 * and a delayed check. Backgrounding and teardown first ask the page to close its WebSockets, then
 * wait 250 ms before blanking or destroying the view.
 */
package app.caltalio

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.lifecycle.LifecycleCoroutineScope
import com.fenbelia.chatsdk.network.models.ChatMessage
import com.google.gson.Gson
import device.Logger
import widget.WidgetBridge

/**
 * Owns one WebView for its whole life, and every public method touches that view, so calls belong
 * on the main thread. The expected order is setupWebView, then loadWidget, then any number of
 * pause, resume or background calls, and finally teardownWidget. After teardownWidget the view is
 * destroyed, and no further calls on this instance are meaningful.
 */
class CaltaLio(
    private val webView: WebView,
    internal val widgetUrl: String,
    internal val scope: LifecycleCoroutineScope,
    internal val historyLoader: suspend () -> List<ChatMessage>,
    @JvmField internal val fileChooserCallback: FileChooserCallback,
) {
    /**
     * Assigned only in setupWebView. The wrapped-page path of loadWidget and injectConfig both
     * read it, so calling either before setup throws UninitializedPropertyAccessException.
     * injectConfig catches that as an Exception and logs it, while loadWidget lets it propagate.
     * The direct .html path never touches the bridge.
     */
    private lateinit var javascriptBridge: WidgetBridge
    /**
     * One Gson instance is reused for every injectConfig call, which only uses it to turn the
     * history list into a JSON array literal.
     */
    private val gson = Gson()

    internal var messageCallback: ((String) -> Unit)? = null

    @JvmField
    @Volatile
    internal var connectionLost = false

    /**
     * Initialise la WebView avec le bridge JavaScript
     */
    fun setupWebView(bridge: WidgetBridge) {
        // Stored before anything else because the bridge object itself is what gets registered
        // with the page, and later config reads go through it.
        this.javascriptBridge = bridge

        // These settings must be applied before the first load, because the widget needs
        // JavaScript and localStorage from its first script onward. The history seed script writes
        // into localStorage before the widget boots.
        webView.settings.apply {
            // JavaScript activé (requis)
            javaScriptEnabled = true

            // Stockage DOM (pour localStorage, sessionStorage)
            domStorageEnabled = true

            // Base de données
            databaseEnabled = true

            // Cache
            cacheMode = WebSettings.LOAD_DEFAULT

            // Multi-fenêtres (pour target="_blank")
            setSupportMultipleWindows(true)
            // With multiple windows supported, window.open and target="_blank" requests are
            // reported to the WebChromeClient's onCreateWindow rather than replacing the current
            // page.
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Désactive le debug Chrome DevTools
        WebView.setWebContentsDebuggingEnabled(false)

        // IMPORTANT: Ajouter l'interface JavaScript avec le nom "AndroidBridge"
        webView.addJavascriptInterface(javascriptBridge, "AndroidBridge")
        // The interface is registered before any page loads, so the host page's synchronous
        // AndroidBridge calls for config and history are available when its inline scripts run.
        Logger.info("AndroidBridge attached to WebView")

        // Both clients receive this instance, which gives them access to its internal members such
        // as connectionLost, widgetUrl and fileChooserCallback.
        webView.webViewClient = ChatWebViewClient(this)
        webView.webChromeClient = ChatChromeClient(this)

        // Hand downloads to the OS.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            openExternalLink(webView, Uri.parse(url))
        }
    }

    /**
     * Charge le widget
     */
    fun loadWidget() {
        // widgetUrl is logged in full, including any query string it carries.
        Logger.info("Loading widget: $widgetUrl")

        // The check is case-insensitive, so ".../chat.HTML" also loads directly. Something like
        // ".../widget.js" takes the wrapped path instead, with the URL used as a script src.
        if (widgetUrl.endsWith(".html", true)) {
            // The page loads as-is, with none of the injected scripts or styles. The close-socket
            // calls in backgroundWidget and teardownWidget guard with an existence check for
            // exactly this case.
            webView.loadUrl(widgetUrl)
        } else {
            // Script order matters, and everything here runs before the widget script in the body.
            // First, WebSocket is wrapped so every socket the widget opens is tracked and can be
            // closed through a global function, also on pagehide and beforeunload. Next, missing
            // Array methods are polyfilled. The config object from the bridge is then inlined
            // verbatim, so it must be a valid JavaScript literal. After that, localStorage is
            // seeded or cleared for the channel, and a duplicate-echo observer is installed. In
            // that observer, only user URL-text messages appearing within 20000 ms of a new
            // attachment, after the 2000 ms snapshot, are hidden.
            val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <script>
    (function() {
        var Native = window.WebSocket;
        if (!Native) return;
        var openSockets = [];
        // Called from native (WebViewManager) before backgrounding/destroying the
        // WebView, so the server tears the hub connection down cleanly.
        window.__fenbeliaCloseSockets = function() {
            openSockets.slice().forEach(function(ws) {
                try { ws.close(1000, 'app-teardown'); } catch (e) {}
            });
        };
        window.WebSocket = function(url, protocols) {
            var ws = protocols ? new Native(url, protocols) : new Native(url);
            openSockets.push(ws);
            ws.addEventListener('close', function() {
                var i = openSockets.indexOf(ws);
                if (i >= 0) openSockets.splice(i, 1);
            });
            return ws;
        };
        window.WebSocket.prototype = Native.prototype;
        ['CONNECTING','OPEN','CLOSING','CLOSED'].forEach(function(k) {
            window.WebSocket[k] = Native[k];
        });
        // Also close on navigation away (reload to a fresh widget, or about:blank
        // on teardown). This runs synchronously while JS is still alive, so the
        // server gets a proper close frame even when native code can't drive it.
        window.addEventListener('pagehide', window.__fenbeliaCloseSockets);
        window.addEventListener('beforeunload', window.__fenbeliaCloseSockets);
    })();
</script>
                <script>
                    // The widget uses ES2023 Array.findLastIndex/findLast when restoring history
                    // from the (seeded) localStorage cache. Some devices' WebView lacks them
                    // (e.g. an outdated WebView provider on MIUI), which throws
                    // "findLastIndex is not a function" and leaves the chat blank. Polyfill them
                    // before the widget boots so history renders everywhere.
                    (function() {
                        if (!Array.prototype.findLastIndex) {
                            Object.defineProperty(Array.prototype, 'findLastIndex', {
                                configurable: true, writable: true, enumerable: false,
                                value: function(predicate, thisArg) {
                                    for (var i = this.length - 1; i >= 0; i--) {
                                        if (predicate.call(thisArg, this[i], i, this)) return i;
                                    }
                                    return -1;
                                }
                            });
                        }
                        if (!Array.prototype.findLast) {
                            Object.defineProperty(Array.prototype, 'findLast', {
                                configurable: true, writable: true, enumerable: false,
                                value: function(predicate, thisArg) {
                                    for (var i = this.length - 1; i >= 0; i--) {
                                        if (predicate.call(thisArg, this[i], i, this)) return this[i];
                                    }
                                    return undefined;
                                }
                            });
                        }
                        if (!Array.prototype.at) {
                            Object.defineProperty(Array.prototype, 'at', {
                                configurable: true, writable: true, enumerable: false,
                                value: function(n) {
                                    n = Math.trunc(n) || 0;
                                    if (n < 0) n += this.length;
                                    return (n < 0 || n >= this.length) ? undefined : this[n];
                                }
                            });
                        }
                    })();
                </script>
                <script>
                    var cfg = ${javascriptBridge.getWidgetConfig()};
                    cfg.withoutStartButton = true;
                    // Widget defaults this flag to true; disable so no initial message is auto-sent on connect.
                    cfg.sendInitialMessageOnWidgetButtonClick = false;
                    window.beesenderchatconfig = cfg;
                </script>
                <script>
                    // The widget restores history only from localStorage[channelId]; it ignores the
                    // SDK's injected config and never fetches /api/chathistory itself. Seed the cache
                    // with the backend history (via the bridge) before the widget boots so it shows up.
                    (function() {
                        try {
                            var ch = window.beesenderchatconfig && window.beesenderchatconfig.channelId;
                            if (ch && window.AndroidBridge && AndroidBridge.getHistoryForCache) {
                                var seed = AndroidBridge.getHistoryForCache();
                                if (seed === '__fenbelia_clear_cache__') {
                                    // No backend history: remove the cache so the widget shows its
                                    // welcomeMessage (it only does so when there is no cache entry).
                                    localStorage.removeItem(ch);
                                    console.log('[Android] cleared history cache for channel ' + ch);
                                } else if (seed) {
                                    localStorage.setItem(ch, seed);
                                    console.log('[Android] seeded history cache for channel ' + ch);
                                }
                            }
                        } catch (e) {
                            console.warn('[Android] history cache seed failed: ' + e);
                        }
                    })();
                </script>
                <script>
                    // A client-sent file shows up twice: the file attachment (message-file) and a
                    // duplicate text message the server echoes back carrying the file URL. Hide the
                    // duplicate so only the attachment remains.
                    //
                    // The attachment exposes no <a href> (it downloads via window.open), and DOM
                    // order isn't reliable (the server echo sorts by its own time), so we can't
                    // match the echo to the attachment by URL or adjacency. Instead we use timing:
                    //  - URL-text messages already on screen at load are HISTORICAL (keep them).
                    //  - A client file attachment appearing later means a live send just happened;
                    //    any NEW client URL-text that shows up in the window around it is the echo.
                    // The clean fix is on the backend: don't echo the sender's own message back.
                    (function() {
                        var SNAPSHOT_MS = 2000, WINDOW_MS = 20000;
                        var historical = new WeakSet();   // url-text messages present at load
                        var seenAttachments = new WeakSet();
                        var snapshotted = false, lastSendAt = 0;

                        function normalize(u) {
                            return (u || '').trim().toLowerCase()
                                .replace(/^https?:\/\//, '').replace(/^www\./, '').replace(/\/+$/, '');
                        }
                        function fileHosts() {
                            var hosts = ['files.chatservice.example'];
                            try {
                                var fsu = window.beesenderchatconfig && window.beesenderchatconfig.fileServerUrl;
                                if (fsu) hosts.push(normalize(fsu).split('/')[0]);
                            } catch (e) {}
                            return hosts;
                        }
                        // Returns the message if it is a client bare-file-URL text message, else null.
                        function fileUrlMsg(msg) {
                            if (msg.className.indexOf('container-user') < 0) return null;
                            if (msg.querySelector('.message-file')) return null;
                            var el = msg.querySelector('.message-text');
                            if (!el) return null;
                            var txt = (el.textContent || '').trim();
                            if (!txt || /\s/.test(txt)) return null;
                            var norm = normalize(txt);
                            return (norm.indexOf('/') > 0 && fileHosts().indexOf(norm.split('/')[0]) >= 0) ? el : null;
                        }
                        function detectLiveSend() {
                            var files = document.querySelectorAll('.message-file');
                            for (var i = 0; i < files.length; i++) {
                                var fm = files[i].closest('.message');
                                if (!fm || fm.className.indexOf('container-user') < 0) continue;
                                if (!seenAttachments.has(files[i])) {
                                    seenAttachments.add(files[i]);
                                    if (snapshotted) lastSendAt = Date.now(); // a live send just happened
                                }
                            }
                        }
                        function scan() {
                            detectLiveSend();
                            if (!snapshotted) return;
                            var recentSend = (Date.now() - lastSendAt) < WINDOW_MS;
                            if (!recentSend) return;
                            var msgs = document.querySelectorAll('.message');
                            for (var i = 0; i < msgs.length; i++) {
                                var msg = msgs[i];
                                if (msg.style.display === 'none' || historical.has(msg)) continue;
                                var el = fileUrlMsg(msg);
                                if (!el) continue;
                                msg.style.display = 'none'; // new (non-historical) echo near a send
                                if (false) console.log('[Android] hid duplicate file link: ' + el.textContent);
                            }
                        }
                        function start() {
                            detectLiveSend();
                            // After history settles, everything currently on screen is historical.
                            setTimeout(function() {
                                var msgs = document.querySelectorAll('.message');
                                for (var i = 0; i < msgs.length; i++) {
                                    if (fileUrlMsg(msgs[i])) historical.add(msgs[i]);
                                }
                                snapshotted = true;
                                if (false) console.log('[DupDbg] snapshot done; historical file-links tagged');
                            }, SNAPSHOT_MS);
                            new MutationObserver(scan).observe(
                                document.documentElement, { childList: true, subtree: true }
                            );
                        }
                        if (document.body) start();
                        else window.addEventListener('DOMContentLoaded', start);
                    })();
                </script>
                <style>
                    /* Bundled colour emoji font (served from assets via shouldInterceptRequest at
                       a same-origin path). Old Android system emoji fonts render blank glyphs in
                       WebView, so we add this font as the emoji fallback on text-bearing elements. */
                    /* unicode-range restricts this font to emoji codepoints only (no ASCII
                       digits/#/* or (c)(r)(tm)), so even though it is listed FIRST it never touches
                       regular text — that falls through to PT Sans. Listing it first is required
                       because Chromium uses the system colour-emoji font for emoji runs and ignores
                       a @font-face placed later in the stack. */
                    @font-face {
                        font-family: 'FenbeliaEmoji';
                        src: url('/__fenbelia_local/NotoColorEmoji.ttf') format('truetype');
                        font-display: swap;
                        unicode-range: U+203C, U+2049, U+2139, U+2194-2199, U+21A9-21AA,
                            U+231A-231B, U+2328, U+23CF, U+23E9-23F3, U+23F8-23FA, U+24C2,
                            U+25AA-25AB, U+25B6, U+25C0, U+25FB-25FE, U+2600-26FF, U+2700-27BF,
                            U+2934-2935, U+2B00-2BFF, U+3030, U+303D, U+3297, U+3299,
                            U+1F000-1FAFF, U+1F1E6-1F1FF, U+20E3, U+FE0F, U+E0020-E007F;
                    }
                    .message-text, .message-buttons, .beesenderchat-bot-button,
                    .fenbelia-emojis, .fenbelia-emojis-list, .fenbelia-emojis-list *,
                    textarea, input {
                        font-family: 'FenbeliaEmoji', 'PT Sans', sans-serif !important;
                    }
                    html, body {
                        margin: 0;
                        padding: 0;
                        width: 100%;
                        height: 100%;
                    }
                    #fenbelia-chat {
                        position: fixed !important;
                        top: 0 !important;
                        left: 0 !important;
                        right: 0 !important;
                        bottom: 0 !important;
                        width: 100% !important;
                        height: 100% !important;
                    }
                    widget-header {
                        display: none !important;
                    }
                    .fenbelia-footer-link {
                        display: none !important;
                    }
                    textarea {
                        background-color: #f0f0f0 !important;
                    }
                    .widget {
                        top: 0 !important;
                        left: 0 !important;
                        right: 0 !important;
                        bottom: 0 !important;
                        width: 100% !important;
                        height: 100% !important;
                        max-width: 100% !important;
                        max-height: 100% !important;
                        min-height: unset !important;
                        border-radius: 0 !important;
                        box-shadow: none !important;
                    }
                </style>
            </head>
            <body>
                <div id="fenbelia-chat"></div>
                <script src="$widgetUrl"></script>
            </body>
            </html>
        """.trimIndent()

            // Using widgetUrl as the base URL gives the page the widget's origin. The script src,
            // the root-relative font path and the localStorage entries the seed writes therefore
            // all resolve against that origin. The null history URL leaves nothing meaningful in
            // back navigation.
            webView.loadDataWithBaseURL(
                widgetUrl,
                html,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    /**
     * Called when returning to the chat.
     *
     * Reloads the widget on a manual refresh, or when the realtime connection was lost while
     * backgrounded. Otherwise only schedules the delayed check for a dead socket.
     */
    fun resumeWidget(manualRefresh: Boolean = false) {
        // Both calls come before any reload so the page and its JavaScript timers are running when
        // loadWidget or the delayed check acts.
        webView.onResume()
        webView.resumeTimers()

        // Manual refresh: always reload to pull fresh history, regardless of connection.
        if (manualRefresh) {
            // A manual refresh reloads even when the socket is healthy, because the reload is what
            // re-runs the history seed from the bridge.
            Logger.info("Returned to chat; reloading widget to pull fresh history")
            // Clearing the flag turns checks queued by earlier resumes into no-ops, so the same
            // loss cannot cause a second reload.
            connectionLost = false
            loadWidget()
            // Returning here means no delayed check is scheduled after a manual refresh; only the
            // other path queues reloadIfLost.
            return
        }

        // Apply the result of the background check: if the socket dropped while we were away,
        // reload now to reconnect immediately (instead of waiting out the 2s check).
        if (connectionLost) {
            // The flag is cleared before reloading so the check scheduled just below finds it
            // false, unless the connection drops again within those 2000 ms.
            connectionLost = false
            Logger.info("Realtime connection was lost; reloading widget to reconnect")
            // After reloading, execution falls through so a new check is still queued 2000 ms
            // later. Each call to resumeWidget adds one more queued check.
            loadWidget()
        }

        // Always (re)schedule the background check so a socket that dies after resume is caught.
        webView.postDelayed({ reloadIfLost() }, 2000)
    }

    /**
     * Prépare la WebView quand on la cache.
     */
    fun pauseWidget() {
        // onPause only; pauseTimers() is not called, so JS timers keep running.
        webView.onPause()
    }

    /**
     * Gracefully closes the in-WebView WebSockets, then parks the page on about:blank without
     * destroying the WebView.
     */
    fun backgroundWidget() {
        // backgroundWidget parks the page on about:blank rather than destroying the view, so a
        // later loadWidget can bring the same WebView back.
        Logger.info("Backgrounding chat; gracefully closing realtime connection")
        // Cleared before the sockets are closed, so a loss recorded before backgrounding does not
        // force an extra reload on the next resume.
        connectionLost = false
        // Resuming first undoes any earlier onPause or pauseTimers, so the page is running when
        // the close script is evaluated.
        webView.onResume()
        webView.resumeTimers()
        // The script checks that the close function exists before calling it, so on a directly
        // loaded .html page, or on about:blank, it does nothing.
        webView.evaluateJavascript(
            "window.__fenbeliaCloseSockets && window.__fenbeliaCloseSockets();",
            null
        )
        // The 250 ms gap lets the close frames go out before navigation. Leaving the page also
        // fires pagehide and beforeunload, which call the same close function again, and closing
        // an already-closed socket is harmless.
        webView.postDelayed({ stopAndBlank() }, 250)
    }

    /**
     * Detaches the bridge, gracefully closes the widget WebSockets while the WebView is still alive
     * and JS still running, then destroys the WebView.
     */
    fun teardownWidget() {
        // Under the WebView contract, removing an interface takes effect on the next page load,
        // which here is the about:blank load inside destroyWebView.
        webView.removeJavascriptInterface("AndroidBridge")
        webView.onResume()
        webView.resumeTimers()
        // Send a proper WebSocket close (code 1000) while the page is still alive.
        webView.evaluateJavascript(
            "window.__fenbeliaCloseSockets && window.__fenbeliaCloseSockets();",
            null
        )
        // Stopping the load here only halts pending network loads; the close script above has
        // already been queued on the live page. destroyWebView then runs after 250 ms so the close
        // frames can flush first.
        webView.stopLoading()
        // Let the close frame flush before tearing down the WebView (grace window).
        webView.postDelayed({ destroyWebView() }, 250)
    }

    /**
     * Injecte la configuration dans le widget
     */
    fun injectConfig(history: List<*>) {
        // The whole body sits inside one try, so a missing bridge, a Gson failure or a WebView
        // error is logged instead of thrown.
        try {
            val baseConfig = javascriptBridge.getWidgetConfig()
            // The history is serialized as a JSON array and inlined into the script as a literal.
            // For example, an empty list becomes config.history = [].
            val historyJson = gson.toJson(history)

            Logger.info("Injecting config into widget (history: ${history.size} messages)")
            // The regex masks the clientId value before logging. For example, {"clientId" : "abc",
            // "x":1} is logged as {"clientId":"***", "x":1}. Only a double-quoted string value is
            // matched.
            Logger.debug("Config JSON: ${baseConfig.replace(Regex("\"clientId\"\\s*:\\s*\"[^\"]*\""), "\"clientId\":\"***\"")}")

            // Script d'injection de la configuration
            val injectionScript = """
                (function() {
                    console.log('[Android] Injecting config...');

                    try {
                        var config = $baseConfig;
                        config.history = $historyJson;
                        window.chatSDKConfig = config;
                        console.log('[Android] Config injected:', window.chatSDKConfig);

                        // Dispatch ready event for the widget
                        const event = new Event('chatSDKReady');
                        window.dispatchEvent(event);
                        console.log('[Android] chatSDKReady event dispatched');

                    } catch (e) {
                        console.error('[Android] Error injecting config:', e);
                    }
                })();
            """.trimIndent()

            // The injected function returns nothing, so the callback receives the JSON text
            // "null". Errors inside the script are caught in JavaScript and only reach the page
            // console, not this callback.
            webView.evaluateJavascript(injectionScript) { result ->
                logJsResult(result)
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so a caller cannot tell from this method whether
            // the config reached the page.
            Logger.error("Failed to inject configuration", e)
        }
    }

    private fun logJsResult(result: String) {
        // The result arrives JSON-encoded, as evaluateJavascript delivers it, and is logged only
        // at debug level.
        Logger.debug("JavaScript executed, result: $result")
    }

    /**
     * Reloads the widget only if the realtime connection was lost (called after onResume).
     */
    private fun reloadIfLost() {
        // This runs on the view's handler 2000 ms after resumeWidget. It reloads only if the flag
        // was raised in the meantime.
        if (!connectionLost) return
        // Clearing the flag before reloading keeps another queued check from reloading the page a
        // second time for the same loss.
        connectionLost = false
        Logger.info("Realtime connection was lost; reloading widget to reconnect")
        loadWidget()
    }

    /**
     * Stops the current page load and blanks the page without releasing the WebView.
     */
    private fun stopAndBlank() {
        // Any load still in progress is stopped first, so it cannot finish after, and replace, the
        // blank page.
        webView.stopLoading()
        // Loading about:blank triggers pagehide on the widget page, which runs its socket-closing
        // handler once more.
        webView.loadUrl("about:blank")
    }

    /** Blanks the page and clears the history, then releases the WebView. */
    private fun destroyWebView() {
        // The blank page is loaded first so pagehide and beforeunload can close any remaining
        // sockets before destroy.
        webView.loadUrl("about:blank")
        // Clearing history drops the widget page from the back stack before the view is destroyed.
        webView.clearHistory()
        // After destroy, this WebView must not be used again, so any later call on this instance
        // acts on a destroyed view.
        webView.destroy()
    }

    /**
     * The download listener ignores the Boolean result, so downloads using other schemes are
     * simply dropped.
     */
    companion object {
        /**
         * Hands an http(s) URL to the OS so an installed app can open it.
         *
         * Returns true when a matching app was found and launched, false otherwise.
         */
        @JvmStatic
        fun openExternalLink(view: WebView, uri: Uri): Boolean {
            // Only handle real navigation links; leave in-page hash/javascript URLs alone.
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") {
                // Returning false tells a caller the link was not handled, leaving any fallback up
                // to that caller.
                return false
            }
            // Only ActivityNotFoundException is caught; any other exception from startActivity
            // propagates to the caller.
            return try {
                // ACTION_VIEW with the raw URI lets the system choose among installed apps that
                // handle that web link.
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    // Allows starting the activity from a non-Activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The view's own context is used, which is why the new-task flag is set on the
                // intent.
                view.context.startActivity(intent)
                // The full URI is logged on success, including any query parameters it carries.
                Logger.info("Opened link in external browser: $uri")
                // True only means an activity was started; it says nothing about whether the
                // target app loaded the page.
                true
            } catch (e: ActivityNotFoundException) {
                // No app on the device can handle this link — nothing to do, keep the WebView as-is.
                Logger.error("No app available to open link: $uri", e)
                // On this path the WebView is left as it is, and nothing else in this method
                // changes.
                false
            }
        }
    }
}
