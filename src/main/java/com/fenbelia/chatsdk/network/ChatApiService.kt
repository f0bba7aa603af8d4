/*
 * Retrofit interface for the chat backend: device registration, push-token update, deletion and
 * lookup, auth-token issuing, and chat history fetch and cleanup. Each call is a suspend function,
 * so a non-2xx response is thrown as an HttpException instead of being returned.
 */
package com.fenbelia.chatsdk.network

import com.fenbelia.chatsdk.network.models.AuthTokenRequest
import com.fenbelia.chatsdk.network.models.AuthTokenResponse
import com.fenbelia.chatsdk.network.models.ChatMessage
import com.fenbelia.chatsdk.network.models.Device
import com.fenbelia.chatsdk.network.models.DeviceRegistrationRequest
import com.fenbelia.chatsdk.network.models.DeviceRegistrationResponse
import com.fenbelia.chatsdk.network.models.UpdateTokenRequest

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path begins with "/", so Retrofit resolves it against the host root and drops any path
 * segment of the base URL.
 */
interface ChatApiService {
    @POST("/api/device/register")
    suspend fun registerDevice(@Body request: DeviceRegistrationRequest): DeviceRegistrationResponse

    @PUT("/api/device/{deviceId}/token")
    suspend fun updateDeviceToken(
        @Path("deviceId") deviceId: String,
        @Body request: UpdateTokenRequest
    )

    @DELETE("/api/device/{deviceId}")
    suspend fun deleteDevice(@Path("deviceId") deviceId: String)

    /**
     * The userId argument is sent as the internalId query parameter.
     */
    @GET("/api/devices")
    suspend fun getDevice(@Query("internalId") userId: String): Device

    @POST("/api/auth/token")
    suspend fun getAuthToken(@Body request: AuthTokenRequest): AuthTokenResponse

    /**
     * Only the two chat-history calls send an Authorization header, and the caller passes its
     * complete value on each call.
     */
    @GET("/api/chathistory")
    suspend fun getChatHistory(
        @Header("Authorization") authorization: String,
        @Query("internalId") userId: String
    ): List<ChatMessage>

    @DELETE("/api/chathistory")
    suspend fun deleteOutdatedHistory(
        @Header("Authorization") authorization: String,
        @Query("internalId") userId: String,
        @Query("lifeTimeMinutes") lifeTimeMinutes: Long
    )
}
