// Stand-in for the chat backend, which can't be had here: a small working server written from
// com.fenbelia.chatsdk.network.ChatApiService and its models. It listens on 127.0.0.1 and keeps
// devices, auth tokens and chat history in memory; the history is read at start from a JSON file
// that maps each user id to that user's messages in ChatMessage's JSON form.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

class ChatBackend(historyFile: File?, port: Int = 0) {
    private val gson = Gson()
    private val devices = LinkedHashMap<String, JsonObject>()
    private val userByToken = HashMap<String, String>()
    private val history: MutableMap<String, MutableList<JsonObject>> = historyFile?.reader()?.use {
        gson.fromJson(it, object : TypeToken<MutableMap<String, MutableList<JsonObject>>>() {}.type)
    } ?: mutableMapOf()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/") { exchange -> exchange.use { synchronized(this) { handle(it) } } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val userId = query["internalId"]
        val method = exchange.requestMethod
        when {
            method == "GET" && path == "/api/devices" ->
                send(exchange, devices.values.lastOrNull { it["userId"].asString == userId })
            method == "POST" && path == "/api/device/register" -> {
                val request = body(exchange)
                val device = JsonObject().apply {
                    addProperty("id", UUID.randomUUID().toString())
                    addProperty("userId", request["internalId"].asString)
                    addProperty("fcmToken", request["fcmToken"]?.asString)
                    addProperty("createdAt", Instant.now().toString())
                }
                devices[device["id"].asString] = device
                send(exchange, JsonObject().apply { add("deviceId", device["id"]) })
            }
            method == "PUT" && path.matches(Regex("/api/device/[^/]+/token")) -> {
                val device = devices[path.split('/')[3]]
                device?.addProperty("fcmToken", body(exchange)["fcmToken"].asString)
                send(exchange, device?.let { JsonObject() })
            }
            method == "DELETE" && path.startsWith("/api/device/") ->
                send(exchange, devices.remove(path.removePrefix("/api/device/"))?.let { JsonObject() })
            method == "POST" && path == "/api/auth/token" -> {
                val token = UUID.randomUUID().toString()
                userByToken[token] = body(exchange)["internalId"].asString
                send(exchange, JsonObject().apply { addProperty("token", token) })
            }
            path == "/api/chathistory" -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (userId == null || userByToken[token] != userId) {
                    send(exchange, null, 401)
                    return
                }
                val messages = history.getOrPut(userId) { mutableListOf() }
                if (method == "DELETE") {
                    val cutoff = Instant.now().minusSeconds(60 * (query["lifeTimeMinutes"]?.toLongOrNull() ?: 0))
                    messages.removeAll { message ->
                        runCatching { OffsetDateTime.parse(message["time"].asString).toInstant() < cutoff }
                            .getOrDefault(false)
                    }
                    send(exchange, JsonObject())
                } else {
                    send(exchange, gson.toJsonTree(messages))
                }
            }
            else -> send(exchange, null)
        }
    }

    private fun body(exchange: HttpExchange): JsonObject =
        gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) ?: JsonObject()

    /** Sends the JSON, or the status (404 unless given) with no body when there is none. */
    private fun send(exchange: HttpExchange, json: Any?, status: Int = 404) {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val bytes = gson.toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
