/*
 * Request body for getAuthToken; Gson writes userId under the key internalId.
 */
package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

data class AuthTokenRequest(
    @SerializedName("internalId")
    val userId: String
)
