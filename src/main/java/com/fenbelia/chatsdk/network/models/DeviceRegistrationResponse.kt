package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * Response DTO from the backend after device registration
 * Contains the deviceId
 */
data class DeviceRegistrationResponse(
    @SerializedName("deviceId")
    val deviceId: String
)
