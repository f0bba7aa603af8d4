package com.fenbelia.chatsdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * Only SiteOperatorInfo, OperatorFile and RetryCount use capitalised JSON keys; other fields map
 * by property name. Nullable fields may be absent in the payload.
 */
data class ChatMessage(
    // Базовые поля
    val id: String,
    val text: String?,
    val type: String?,
    val time: String?,
    val sentByClient: Boolean,

    // Кнопки
    val buttons: List<String>?,

    // Информация об операторе
    @SerializedName("SiteOperatorInfo")
    val siteOperatorInfo: SiteOperatorInfo?,

    // Файл от оператора
    @SerializedName("OperatorFile")
    val operatorFile: OperatorFile?,


    // Информация о повторных попытках
    @SerializedName("RetryCount")
    val retryCount: Int?,


    val methodName: String?,
    val to: String?,
    val receiverId: String?
)
