/*
 * Hosts the chat widget in a WebView. onCreate builds the history loader and bridge, hands them to
 * a CaltaLio manager, and then loads the widget. Lifecycle callbacks forward pause, resume,
 * background and teardown to that manager, each guarded by whether it was initialized. One pending
 * file-chooser reply is held between launch and result. Closing is reported to the SDK only when
 * the screen is destroyed for good.
 */
package com.fenbelia.chatsdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.caltalio.ChatBackCallback
import app.caltalio.CaltaLio
import app.caltalio.FileChooserCallback
import com.fenbelia.chatsdk.ChatSDK
import ui.binding.ActivityWidgetBinding
import kotlinx.coroutines.async
import device.Logger
import app.chat.network.ChatApiClient
import app.chat.network.ChatHistoryLoader
import widget.WidgetBridge
import widget.WidgetCallbacks

/**
 * Minimal chat activity hosting the widget in a WebView.
 */
internal class ChatActivity : AppCompatActivity(), WidgetCallbacks, FileChooserCallback {

    internal lateinit var binding: ActivityWidgetBinding
    private lateinit var webViewManager: CaltaLio
    private lateinit var javascriptBridge: WidgetBridge
    private val sdk = ChatSDK.instance

    /**
     * Holds the reply for the chooser currently open; at most one is kept, and it is cleared once
     * invoked.
     */
    private var fileChooserCallback: ((resultCode: Int, data: Intent?) -> Unit)? = null
    /**
     * Set in onStop and read by the next onResume, so resumeWidget knows whether the screen came
     * back from being stopped.
     */
    private var wasStopped = false
    /**
     * Set right after a chooser launch, so the onStop that opening it causes is skipped instead of
     * backgrounding the widget.
     */
    private var launchingFileChooser = false

    /**
     * Registered as a field initializer, before the activity is created, as the result API
     * requires; each result goes to the pending reply, which is then dropped.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            fileChooserCallback?.invoke(result.resultCode, result.data)
            fileChooserCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWidgetBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val config = sdk.config

        if (config.showToolbar) {
            setSupportActionBar(binding.toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                title = config.chatHeaderTitle
            }
        } else {
            binding.toolbar.visibility = View.GONE
        }

        // setUpWidget must run first, since it initializes webViewManager, which loadWidget needs.
        setUpWidget()
        onBackPressedDispatcher.addCallback(this, ChatBackCallback(this))
        webViewManager.loadWidget()
    }

    override fun launchFileChooser(intent: Intent, onResult: (resultCode: Int, data: Intent?) -> Unit) {
        // An earlier request still waiting is answered as cancelled first, so its caller is not
        // left without a reply.
        fileChooserCallback?.invoke(Activity.RESULT_CANCELED, null)
        fileChooserCallback = null
        fileChooserLauncher.launch(intent)
        // Kept only once the launch went through: a launch that throws leaves no callback to be
        // answered a second time.
        fileChooserCallback = onResult
        launchingFileChooser = true
    }

    override fun onWidgetReady() {
        Logger.info("Widget loaded and ready")
        // The view change is posted to the UI thread, because views may only be touched there.
        runOnUiThread {
            hideErrorContainer()
        }
    }

    override fun onWidgetError(error: String) {
        Logger.error("Widget error: $error", null)
    }

    override fun onCloseRequested() {
        Logger.info("Closing chat on widget request")
        finish()
    }

    private fun showErrorContainer(message: String) {
        binding.errorContainer.visibility = View.VISIBLE
    }

    private fun hideErrorContainer() {
        binding.errorContainer.visibility = View.GONE
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRetryClicked(view: View) {
        binding.errorContainer.visibility = View.GONE
        webViewManager.loadWidget()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow goes through the same dispatcher as the system back key, so
        // ChatBackCallback handles both.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The lateinit is checked because reading it before setUpWidget has assigned it throws.
        if (!::webViewManager.isInitialized) {
            return
        }
        // After an onStop the flag is true, so resumeWidget(true) runs and the flag resets; a
        // plain pause and resume passes false.
        val fromStop = wasStopped
        wasStopped = false
        webViewManager.resumeWidget(fromStop)
    }

    override fun onPause() {
        super.onPause()
        if (::webViewManager.isInitialized) {
            webViewManager.pauseWidget()
        }
    }

    override fun onStop() {
        super.onStop()
        // Opening the chooser stops this activity; that one stop is swallowed and the flag
        // cleared, so the next resume passes false.
        if (launchingFileChooser) {
            launchingFileChooser = false
            return
        }
        wasStopped = true
        if (::webViewManager.isInitialized) {
            webViewManager.backgroundWidget()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::webViewManager.isInitialized) {
            webViewManager.teardownWidget()
        }
        // A configuration change recreates the screen, so the chat stays open and is not reported.
        if (!isChangingConfigurations) {
            sdk.notifyClose()
        }
    }

    private fun setUpWidget() {
        val config = sdk.config

        // Create ChatApiClient and ChatHistoryLoader
        val apiClient = ChatApiClient(config.serviceUrl)
        val historyLoader = ChatHistoryLoader(apiClient, config.userId)

        // Start loading the history right away; the controller awaits it later
        val historyDeferred = lifecycleScope.async {
            historyLoader.loadHistory()
        }

        // The bridge gets its own lambda, which calls loadHistory afresh on each call rather than
        // reusing historyDeferred.
        javascriptBridge = WidgetBridge(this) {
            historyLoader.loadHistory()
        }

        webViewManager = CaltaLio(
            webView = binding.webView,
            widgetUrl = config.widgetUrl,
            scope = lifecycleScope,
            historyLoader = {
                historyDeferred.await()
            },
            fileChooserCallback = this
        ).apply {
            // Any message from the manager shows the error container; the retry button hides it
            // and loads the widget again.
            messageCallback = { message ->
                showErrorContainer(message)
            }
        }

        binding.retryButton.setOnClickListener {
            onRetryClicked(it)
        }

        binding.closeButton.setOnClickListener {
            finish()
        }

        // The bridge is attached here, before onCreate goes on to call loadWidget.
        webViewManager.setupWebView(javascriptBridge)
    }
}
