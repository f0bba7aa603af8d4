/*
 * Body for registerDevice; all three fields are non-null and serialized under their own names.
 */
package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

data class DeviceRegistrationRequest(
    @SerializedName("internalId")
    val internalId: String,

    @SerializedName("fcmToken")
    val fcmToken: String,

    @SerializedName("deviceId")
    val deviceId: String
)
