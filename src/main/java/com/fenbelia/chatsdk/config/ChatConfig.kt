/*
 * Holds the settings a chat client is built from: two required URLs, user and channel identifiers,
 * and defaulted display, upload and logging options. hasHistoryLifeTime treats the Long.MAX_VALUE
 * sentinel, zero and negatives as no limit.
 */
package com.fenbelia.chatsdk.config

import logging.LogLevel

/**
 * As a data class it supports copy, so copy(showToolbar = false) changes only that field.
 */
data class ChatConfig(
    val serviceUrl: String,
    val widgetUrl: String,
    val userId: String,
    val channelId: String,
    val enablePushNotifications: Boolean = true,
    val logLevel: LogLevel = LogLevel.INFO,
    val chatHeaderTitle: String = "Support \u0421hat",
    val showToolbar: Boolean = true,
    val widgetMainThemeColor: String? = null,
    val enableFileUpload: Boolean = true,
    val disableInputOnButtonMessages: Boolean = true,
    val isClientTyping: Boolean = true,
    val chatMessagePlaceholder: String? = null,
    val initialMessageText: String? = null,
    val operatorInfoMessage: String? = null,
    val successFileUploadString: String? = null,
    val errorFileUploadString: String? = null,
    val operatorAvatar: String? = null,
    val attachFileButton: String? = null,
    val emojiIcon: String? = null,
    val fenbeliaDownloadIcon: String? = null,
    val scrolldownButtonIcon: String? = null,
    val fileServerUrl: String? = null,
    val srcUrl: String? = null,
    val chatHistoryLifeTime: Long = Long.MAX_VALUE,
    val welcomeMessageText: String? = null,
    val welcomeMessageButtons: List<String> = emptyList()
) {
    companion object {
        /**
         * Equals chatHistoryLifeTime's default, so omitting it gives hasHistoryLifeTime false;
         * 86400000 gives true, while 0 or -5 give false.
         */
        const val UNLIMITED_HISTORY_LIFE_TIME: Long = Long.MAX_VALUE
    }

    // Computed property to check if history lifetime is set
    val hasHistoryLifeTime: Boolean
        get() = chatHistoryLifeTime != UNLIMITED_HISTORY_LIFE_TIME && chatHistoryLifeTime > 0
}
