/*
 * Device record returned by getDevice; fcmToken is declared nullable, unlike the other three
 * fields.
 */
package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("id")
    val id: String,

    @SerializedName("userId")
    val userId: String,

    @SerializedName("fcmToken")
    val fcmToken: String?,

    @SerializedName("createdAt")
    val createdAt: String
)
