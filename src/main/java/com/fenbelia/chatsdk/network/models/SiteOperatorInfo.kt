/*
 * Gson model for an operator's photo link and name; either may be null.
 */
package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

data class SiteOperatorInfo(
    @SerializedName("OperatorPhotoLink") val operatorPhotoLink: String?,
    @SerializedName("OperatorName") val operatorName: String?
)
