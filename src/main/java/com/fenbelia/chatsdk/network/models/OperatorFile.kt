/*
 * Gson model for a file's name and length; either may be null.
 */
package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

data class OperatorFile(
    @SerializedName("FileName") val fileName: String?,
    @SerializedName("ContentLength") val contentLength: Long?
)
