/*
 * Builds one Retrofit service for the chat backend over an OkHttp client that has 30-second
 * connect, read and write timeouts and a logging interceptor, with Gson reading dates in the
 * format below, and exposes suspend wrappers around it. findDevice turns a 404 into null, while
 * registerDevice and updateDeviceToken log any failure and rethrow it. Authorized calls take a
 * token from fetchAuthToken and send it with a "Bearer " prefix. fetchChatHistory expects the
 * caller to have fetched the token first, but deleteOutdatedHistory fetches its own.
 */
package app.chat.network

import com.fenbelia.chatsdk.network.ChatApiService
import com.fenbelia.chatsdk.network.models.AuthTokenRequest
import com.fenbelia.chatsdk.network.models.ChatMessage
import com.fenbelia.chatsdk.network.models.Device
import com.fenbelia.chatsdk.network.models.DeviceRegistrationRequest
import com.fenbelia.chatsdk.network.models.DeviceRegistrationResponse
import com.fenbelia.chatsdk.network.models.UpdateTokenRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import device.Logger
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ChatApiClient(
    baseUrl: String
) {

    /**
     * Dates take an ISO 8601 zone (Z or an offset), so UTC times are read as UTC; the server must
     * send exactly three millisecond digits.
     */
    private val gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
        .create()

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(LoggingInterceptor())
        .build()

    /**
     * Retrofit's baseUrl rejects a URL whose path does not end in "/", so building the client
     * fails with a bad baseUrl.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    /**
     * Because this is internal, code in the same module can call the service directly and skip the
     * 404 handling and error logging below.
     */
    internal val api: ChatApiService = retrofit.create(ChatApiService::class.java)

    suspend fun findDevice(userId: String): Device? {
        return try {
            api.getDevice(userId)
        } catch (e: HttpException) {
            // A 404 means the server has no device for this user, so the caller gets null. Any
            // other HTTP code is logged and rethrown, and errors that are not HTTPException pass
            // through unlogged.
            if (e.code() == 404) {
                Logger.debug("Device not found on server (404)")
                null
            } else {
                Logger.error("Unexpected HTTP ${e.code()} while checking device", e)
                throw e
            }
        }
    }

    suspend fun registerDevice(request: DeviceRegistrationRequest): DeviceRegistrationResponse {
        return try {
            api.registerDevice(request)
        } catch (e: Exception) {
            Logger.error("Device registration error", e)
            throw e
        }
    }

    suspend fun updateDeviceToken(deviceId: String, token: String) {
        try {
            api.updateDeviceToken(deviceId, UpdateTokenRequest(fcmToken = token))
        } catch (e: Exception) {
            Logger.error("FCM token update error", e)
            throw e
        }
    }

    suspend fun fetchAuthToken(userId: String): String {
        val response = api.getAuthToken(AuthTokenRequest(userId = userId))
        return response.token
    }

    suspend fun fetchChatHistory(userId: String, token: String): List<ChatMessage> {
        return api.getChatHistory("Bearer $token", userId)
    }

    suspend fun deleteOutdatedHistory(userId: String, lifeTimeMinutes: Long) {
        // Each call makes two requests, a fresh token fetch and then the delete, and a failure in
        // either one propagates.
        val token = fetchAuthToken(userId)
        api.deleteOutdatedHistory("Bearer $token", userId, lifeTimeMinutes)
    }
}
