package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for updating the FCM token.
 */
data class UpdateTokenRequest(
    @SerializedName("fcmToken")
    val fcmToken: String
)
