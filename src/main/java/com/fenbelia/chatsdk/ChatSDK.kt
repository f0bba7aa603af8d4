/*
 * Holds the process-wide chat state in one lazily created instance. `initialize` sets that
 * instance up once: it stores the application context and config, builds the preferences store and
 * device manager, and then launches background device re-registration and, optionally, history
 * cleanup. The public entry points check the initialized flag first. If it is unset, they either
 * report an `IllegalStateException` through `onError` or just log and return. A user change or
 * logout wipes WebView storage and cookies on the main thread, then launches the matching task on
 * the IO scope with this instance as its `sdk`.
 */
package com.fenbelia.chatsdk

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.appcompat.app.AppCompatActivity
import app.chat.network.ChatApiClient
import app.chat.tasks.DeleteOutdatedHistoryAction
import app.chat.tasks.LogoutAction
import app.chat.tasks.RegisterDeviceAction
import app.chat.tasks.ReregisterDeviceAction
import app.chat.tasks.SwitchUserAction
import app.push.FcmTokenManager
import app.push.NotificationHelper
import com.fenbelia.chatsdk.config.ChatConfig
import com.fenbelia.chatsdk.ui.ChatActivity
import com.google.firebase.messaging.RemoteMessage
import device.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import registration.DeviceManager
import storage.PreferencesStore

/**
 * Singleton class for managing the Chat SDK lifecycle.
 * Uses a double-checked locking singleton pattern.
 */
class ChatSDK private constructor() {
    /**
     * `SupervisorJob` keeps one failed task from cancelling the others launched on this scope, and
     * `Dispatchers.IO` runs every task off the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private lateinit var applicationContext: Context
    internal lateinit var preferencesManager: PreferencesStore
    @get:JvmName("currentConfig")
    internal lateinit var config: ChatConfig
    internal lateinit var deviceRegistrationManager: DeviceManager

    /**
     * Set only at the end of `initialize`, so a second `initialize` call is logged and ignored,
     * and the first config stays in place.
     */
    private var initialized = false

    /**
     * Called on the thread that found the error: the caller's thread for the not-initialized
     * guards, or whichever thread calls `reportError`.
     */
    var onError: ((Exception) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    companion object {
        @Volatile
        private var sharedInstance: ChatSDK? = null

        /**
         * The first unlocked read of the volatile field makes later reads cheap, and the second
         * check inside `synchronized` stops two threads from each building an instance.
         */
        val instance: ChatSDK
            get() = sharedInstance ?: synchronized(this) {
                sharedInstance ?: ChatSDK().also { sharedInstance = it }
            }
    }

    fun initialize(context: Context, config: ChatConfig) {
        if (this.initialized) {
            Logger.warn("ChatSDK is already initialized")
            return
        }

        // Keeping the application context means the singleton never holds on to a short-lived
        // Activity passed in as `context`.
        this.applicationContext = context.applicationContext
        this.config = config

        Logger.level = config.logLevel
        Logger.info("Initializing ChatSDK...")

        this.preferencesManager = PreferencesStore(applicationContext)
        val apiClient = ChatApiClient(config.serviceUrl)
        // The lambda hands over access to `config` rather than a copy of the value, so the manager
        // reads the field whenever it calls the lambda.
        this.deviceRegistrationManager = DeviceManager(applicationContext, preferencesManager, apiClient, FcmTokenManager()) { this.config }

        // Clean WebView storage if switching to a different user
        val currentUserId = preferencesManager.getUserId()
        // With stored id "u1" and `config.userId` "u2", storage is cleared. With no stored id
        // (first run) or the same id, it is kept.
        if (currentUserId != null && currentUserId != config.userId) {
            clearWebStorageOnMainThread()
        }
        // Saved after the comparison, so the next start compares against this user.
        preferencesManager.saveUserId(config.userId)

        // Set before the tasks launch, because `getDeviceId` and `getUserId` return null while the
        // flag is false.
        this.initialized = true

        scope.launch { ReregisterDeviceAction(sdk = this@ChatSDK).execute() }

        if (this.config.hasHistoryLifeTime) {
            scope.launch { DeleteOutdatedHistoryAction(sdk = this@ChatSDK).execute() }
        }

        Logger.info("ChatSDK initialized successfully")
    }

    fun openChat(activity: AppCompatActivity) {
        if (!initialized) {
            val exception = IllegalStateException("ChatSDK is not initialized. Call ChatSDK.initialize() first.")
            Logger.error(exception.message ?: "Unknown error", exception)
            onError?.invoke(exception)
            return
        }

        val intent = Intent(activity, ChatActivity::class.java)
        activity.startActivity(intent)
    }

    fun registrateUser(userId: String) {
        if (!initialized) {
            val exception = IllegalStateException("ChatSDK is not initialized. Call ChatSDK.initialize() first.")
            Logger.error(exception.message ?: "Unknown error", exception)
            onError?.invoke(exception)
            return
        }

        // Nothing happens when the id equals `config.userId`. This method does not change
        // `config`, so the comparison is always against the id given at initialization.
        if (userId != config.userId) {
            clearWebStorageOnMainThread()
            scope.launch { SwitchUserAction(sdk = this@ChatSDK, userId = userId).execute() }
            if (config.hasHistoryLifeTime) {
                scope.launch { DeleteOutdatedHistoryAction(sdk = this@ChatSDK).execute() }
            }
        }
    }

    fun logout() {
        if (!initialized) {
            val exception = IllegalStateException("ChatSDK is not initialized. Call ChatSDK.initialize() first.")
            Logger.error(exception.message ?: "Unknown error", exception)
            onError?.invoke(exception)
            return
        }

        clearWebStorageOnMainThread()
        scope.launch { LogoutAction(sdk = this@ChatSDK).execute() }
    }

    private fun clearWebStorageOnMainThread() {
        val runnable = Runnable { clearWebStorage() }
        // Run directly when already on the main thread, otherwise hand over to it
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
            return
        }
        Handler(Looper.getMainLooper()).post(runnable)
    }

    private fun clearWebStorage() {
        try {
            // `deleteAllData` clears web storage for every origin. `removeAllCookies(null)` runs
            // with no callback, and `flush` then asks for the cookie store to be written to disk.
            WebStorage.getInstance().deleteAllData()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            Logger.info("Cleared WebView storage")
        } catch (e: Throwable) {
            Logger.error("Failed to clear WebView storage", e)
        }
    }

    internal fun reportError(throwable: Throwable) {
        // A non-`Exception` such as an `Error` is wrapped in a `RuntimeException` to fit the
        // `onError` type, and the wrapper's message is the cause's `toString`.
        val exception = throwable as? Exception ?: RuntimeException(throwable)
        Logger.error(exception.message ?: "Unknown error", exception)
        onError?.invoke(exception)
    }

    /**
     * Unlike `getConfig`, this guard reports through `onError` and returns null instead of
     * throwing.
     */
    internal fun getDeviceId(): String? {
        if (!initialized) {
            val exception = IllegalStateException("ChatSDK is not initialized. Call ChatSDK.initialize() first.")
            Logger.error(exception.message ?: "Unknown error", exception)
            onError?.invoke(exception)
            return null
        }

        return preferencesManager.getDeviceId()
    }

    internal fun getUserId(): String? {
        if (!initialized) {
            val exception = IllegalStateException("ChatSDK is not initialized. Call ChatSDK.initialize() first.")
            Logger.error(exception.message ?: "Unknown error", exception)
            onError?.invoke(exception)
            return null
        }

        return preferencesManager.getUserId()
    }

    /**
     * Handles incoming push messages from Firebase Cloud Messaging.
     */
    fun handleRemoteMessage(message: RemoteMessage) {
        if (!initialized) {
            Logger.warn("ChatSDK not initialized, ignoring push message")
            return
        }

        val data = message.data
        val title = data["title"]

        // Only data messages whose `"title"` equals this marker are shown. Any other push,
        // including one with no title, is logged at debug level and dropped.
        if (title != "FenbeliaSDKPush") {
            Logger.debug("Ignoring non-SDK push message")
            return
        }

        // A marked message without `"body"` is dropped without logging.
        val body = data["body"] ?: return
        val imageUrl = data["imageUrl"]
        NotificationHelper.showChatNotification(applicationContext, body)
    }

    /**
     * Handles FCM token refresh.
     */
    fun handleNewToken(token: String) {
        if (!initialized) {
            Logger.warn("ChatSDK not initialized, ignoring token refresh")
            return
        }

        // A refreshed token triggers registration in the background. Before initialization the
        // token is not stored here.
        scope.launch { RegisterDeviceAction(sdk = this@ChatSDK, token = token).execute() }
    }

    internal fun notifyClose() {
        onClose?.invoke()
    }

    /**
     * Returns the current configuration.
     */
    internal fun getConfig(): ChatConfig {
        // Throws instead of calling `onError`, so callers must only use this after `initialize`
        // has finished.
        if (initialized) {
            return config
        }
        throw IllegalStateException("ChatSDK is not initialized. Call ChatSDK.initialize() first.")
    }
}
