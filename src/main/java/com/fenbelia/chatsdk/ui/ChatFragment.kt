/*
 * Shows the chat widget in a WebView and ties it to the fragment's view lifecycle. When the view
 * is created, setUpWebView starts loading the user's chat history in the background, wires a
 * JavaScript bridge and a CaltaLio manager to the WebView, and then the widget is loaded. Pause,
 * stop, resume and destroy are forwarded to the manager only once it has been initialized. A file
 * chooser is launched through the activity-result API, and a flag stops the next onStop from
 * treating that launch as the app going to the background.
 */
package com.fenbelia.chatsdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ui.binding.LoadingWidgetBinding
import app.caltalio.ChatLoadTask
import app.caltalio.CaltaLio
import app.caltalio.DeferredAwaitTask
import app.caltalio.FileChooserCallback
import com.fenbelia.chatsdk.ChatSDK
import com.fenbelia.chatsdk.R
import device.Logger
import kotlinx.coroutines.async
import app.chat.network.ChatApiClient
import app.chat.network.ChatHistoryLoader
import widget.WidgetBridge
import widget.WidgetCallbacks

class ChatFragment : Fragment(), WidgetCallbacks, FileChooserCallback {

    companion object

    private var binding: LoadingWidgetBinding? = null
    private lateinit var webViewManager: CaltaLio
    private lateinit var javascriptBridge: WidgetBridge

    private val chatSdk: ChatSDK = ChatSDK.instance

    /**
     * Pending handler for the chooser's result; at most one is kept, and it is cleared once it has
     * been answered.
     */
    private var fileChooserCallback: ((Int, Intent?) -> Unit)? = null
    /**
     * Set when the chooser is launched and consumed by the next onStop, so leaving for the chooser
     * does not background or reload the widget.
     */
    private var launchingFileChooser = false
    /**
     * Set in onStop and read and cleared in onResume to decide whether the widget needs a reload.
     */
    private var wasStopped = false

    /**
     * Registered as a field initializer because activity-result registration has to happen before
     * the fragment is started.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        fileChooserCallback?.invoke(result.resultCode, result.data)
        // Cleared so that a later launch does not send a cancel to a handler that already got its
        // result.
        fileChooserCallback = null
    }

    override fun launchFileChooser(intent: Intent, onResult: (Int, Intent?) -> Unit) {
        // Dismiss any existing callback first
        fileChooserCallback?.invoke(Activity.RESULT_CANCELED, null)
        fileChooserCallback = null
        fileChooserLauncher.launch(intent)
        // Kept only once the launch went through, so a launch that throws answers nothing twice.
        fileChooserCallback = onResult
        launchingFileChooser = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LoadingWidgetBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUpWebView must run first because it initializes webViewManager, which loadWidget is
        // called on.
        setUpWebView()
        webViewManager.loadWidget()
    }

    // ── WidgetCallbacks ─────────────────────────────────────────────────────────

    override fun onWidgetReady() {
        Logger.info("Widget loaded and ready")
        // If the view is already gone, view is null and nothing is posted.
        view?.post { hideStatusViews() }
    }

    override fun onWidgetError(error: String) {
        Logger.error("Widget error: $error", null)

        // Posted to the view's thread like onWidgetReady, since the bridge calls this off the main
        // thread; after onDestroyView nothing runs.
        view?.post {
            binding?.apply {
                connectionStatus.visibility = View.VISIBLE
                connectionStatus.text = connectionStatus.context.getString(R.string.error_load_widget_format, error)
                connectionStatus.setBackgroundColor(connectionStatus.context.getColor(android.R.color.holo_red_light))
            }
        }
    }

    override fun onCloseRequested() {
        Logger.info("Closing chat on widget request")
        // If the fragment is detached, activity is null and nothing happens.
        activity?.finish()
    }

    // ── Back press ──────────────────────────────────────────────────────────────

    fun onBackPressed(): Boolean {
        // Returns true when the WebView consumed the back press by going back in its history, and
        // false otherwise, including before the manager exists.
        if (::webViewManager.isInitialized && binding!!.webView.canGoBack()) {
            binding!!.webView.goBack()
            return true
        }
        return false
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────────

    override fun onResume() {
        super.onResume()
        if (!::webViewManager.isInitialized) return
        // For example, pause, stop, then resume gives resumeWidget(true), while pause then resume
        // without a stop gives resumeWidget(false).
        val needsReload = wasStopped
        wasStopped = false
        webViewManager.resumeWidget(needsReload)
    }

    override fun onPause() {
        super.onPause()
        if (::webViewManager.isInitialized) webViewManager.pauseWidget()
    }

    override fun onStop() {
        super.onStop()
        // A stop caused by the chooser launch is skipped once: the flag is cleared, the widget is
        // not backgrounded and wasStopped stays unchanged.
        if (launchingFileChooser) {
            launchingFileChooser = false
            return
        }
        wasStopped = true
        if (::webViewManager.isInitialized) webViewManager.backgroundWidget()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (::webViewManager.isInitialized) {
            // Teardown runs while binding still references the WebView, before it is dropped.
            webViewManager.teardownWidget()
        }
        binding = null
    }

    // ── Private ─────────────────────────────────────────────────────────────────

    private fun setUpWebView() {
        val config = chatSdk.config
        val historyLoader = ChatHistoryLoader(
            ChatApiClient(config.serviceUrl),
            config.userId
        )

        // The history load starts at once and is tied to the view lifecycle; its Deferred is
        // handed to the manager as its history source.
        val startupJob = viewLifecycleOwner.lifecycleScope.async {
            historyLoader.loadHistory()
        }

        // The bridge reports to this fragment through WidgetCallbacks and loads chat through a
        // task over the same history loader.
        javascriptBridge = WidgetBridge(this, ChatLoadTask(historyLoader)::invoke)

        webViewManager = CaltaLio(
            webView = binding!!.webView,
            widgetUrl = config.widgetUrl,
            scope = viewLifecycleOwner.lifecycleScope,
            historyLoader = DeferredAwaitTask(startupJob)::invoke,
            fileChooserCallback = this
        )

        // Any message from the manager shows the error container, but the message text itself is
        // not displayed.
        webViewManager.messageCallback = { msg -> showErrorContainer(msg) }

        binding!!.retryButton.setOnClickListener { onRetryClicked(it) }

        // Called last, after the callbacks and the retry listener are in place.
        webViewManager.setupWebView(javascriptBridge)
    }

    private fun onRetryClicked(view: View) {
        binding!!.errorContainer.visibility = View.GONE
        webViewManager.loadWidget()
    }

    private fun showErrorContainer(msg: String) {
        binding?.errorContainer?.visibility = View.VISIBLE
    }

    private fun hideStatusViews() {
        binding?.apply {
            connectionStatus.visibility = View.GONE
            errorContainer.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

}
