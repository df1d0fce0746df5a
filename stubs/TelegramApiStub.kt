/*
 * A stand-in for the Telegram Bot API, which these machines can't reach: for running the demo bot
 * by hand and for the tests. It plays both Telegram's server and the person who chats with the bot,
 * keeping what each side sends and handing it on to the other.
 *
 * Bot side: POST /bot<token>/<method> with a JSON body (setMyCommands, deleteWebhook, getUpdates,
 * sendMessage), answered as Telegram does. Person side: GET /send?user=&name=&text=[&chat=][&date=]
 * queues a message and answers with the bot's replies to that chat, one a line; GET /commands lists
 * the commands the bot registered.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A message the bot sent: its chat, text, and the id of the message it replies to, if any. */
data class SentMessage(val chatId: Long, val text: String, val replyTo: Long?)

class TelegramApiStub(port: Int = 8081) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val lock = Object()
    private val updates = ArrayList<JsonObject>()
    private val chats = HashMap<Long, JsonObject>()
    private var nextUpdateId = 1L
    private var nextMessageId = 1L
    private var commands = JsonArray(emptyList())
    val sent = ArrayList<SentMessage>()
    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            exchange.use { respond(it) }
        }
        server.start()
    }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, answer) = when {
            path.startsWith("/bot") -> {
                val method = path.substringAfterLast('/')
                val body = exchange.requestBody.readBytes().decodeToString()
                val params = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
                val result = botMethod(method, params)
                if (result != null) {
                    200 to buildJsonObject { put("ok", true); put("result", result) }.toString()
                } else {
                    println("Not served: $method")
                    404 to buildJsonObject {
                        put("ok", false); put("error_code", 404); put("description", "Not Found: method $method")
                    }.toString()
                }
            }
            path == "/send" -> {
                val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                }
                val user = query.getValue("user").toLong()
                val replies = send(
                    user, query.getValue("name"), query.getValue("text"),
                    query["chat"]?.toLong() ?: user, query["date"]?.toLong() ?: now()
                )
                200 to replies.joinToString("") { "$it\n" }
            }
            path == "/commands" -> 200 to synchronized(lock) {
                commands.joinToString("") {
                    "${it.jsonObject["command"]!!.jsonPrimitive.content} - ${it.jsonObject["description"]!!.jsonPrimitive.content}\n"
                }
            }
            else -> 404 to "Not found\n"
        }
        val bytes = answer.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", if (path.startsWith("/bot")) "application/json" else "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun botMethod(method: String, params: JsonObject): JsonElement? = when (method) {
        "setMyCommands" -> synchronized(lock) {
            commands = params.getValue("commands").jsonArray
            JsonPrimitive(true)
        }
        "deleteWebhook" -> JsonPrimitive(true)
        "getUpdates" -> getUpdates(
            params["offset"]?.jsonPrimitive?.long ?: 0,
            params["limit"]?.jsonPrimitive?.int ?: 100,
            params["timeout"]?.jsonPrimitive?.long ?: 0
        )
        "sendMessage" -> sendMessage(params)
        else -> null
    }

    /** The queued updates from [offset] on; those below it are confirmed and dropped. */
    private fun getUpdates(offset: Long, limit: Int, timeoutSeconds: Long): JsonArray = synchronized(lock) {
        updates.removeAll { it.getValue("update_id").jsonPrimitive.long < offset }
        val deadline = System.currentTimeMillis() + timeoutSeconds * 1000
        while (updates.isEmpty() && deadline > System.currentTimeMillis()) {
            lock.wait(deadline - System.currentTimeMillis())
        }
        JsonArray(updates.take(limit))
    }

    private fun sendMessage(params: JsonObject): JsonObject = synchronized(lock) {
        val chatId = params.getValue("chat_id").jsonPrimitive.long
        val text = params.getValue("text").jsonPrimitive.content
        val replyTo = params["reply_parameters"]?.jsonObject?.get("message_id")?.jsonPrimitive?.long
        sent += SentMessage(chatId, text, replyTo)
        lock.notifyAll()
        println("sendMessage to $chatId: $text")
        buildJsonObject {
            put("message_id", nextMessageId++)
            put("date", now())
            put("chat", chats[chatId] ?: chat(chatId, "User $chatId"))
            put("from", buildJsonObject { put("id", 1); put("is_bot", true); put("first_name", "Bot") })
            put("text", text)
        }
    }

    /**
     * Queues a message of [user] named [name] in [chat] (a negative id is a group chat), then
     * answers with the texts that the bot sends to that chat afterwards, waiting up to [waitMillis]
     * for the first.
     */
    fun send(
        user: Long,
        name: String,
        text: String,
        chat: Long = user,
        date: Long = now(),
        waitMillis: Long = 5000
    ): List<String> = synchronized(lock) {
        val chatObject = chat(chat, name)
        chats[chat] = chatObject
        val message = buildJsonObject {
            put("message_id", nextMessageId++)
            put("date", date)
            put("chat", chatObject)
            put("from", buildJsonObject { put("id", user); put("is_bot", false); put("first_name", name) })
            put("text", text)
            if (text.startsWith("/")) put("entities", buildJsonArray {
                add(buildJsonObject {
                    put("type", "bot_command"); put("offset", 0); put("length", text.substringBefore(' ').length)
                })
            })
        }
        val before = sent.size
        updates += buildJsonObject { put("update_id", nextUpdateId++); put("message", message) }
        lock.notifyAll()

        fun replies() = sent.drop(before).filter { it.chatId == chat }.map { it.text }
        val deadline = System.currentTimeMillis() + waitMillis
        while (replies().isEmpty() && deadline > System.currentTimeMillis()) {
            lock.wait(deadline - System.currentTimeMillis())
        }
        // after the first reply, take those that follow it closely
        var count = replies().size
        var quietUntil = System.currentTimeMillis() + if (count > 0) 300 else 0
        while (quietUntil > System.currentTimeMillis()) {
            lock.wait(quietUntil - System.currentTimeMillis())
            if (replies().size > count) {
                count = replies().size
                quietUntil = System.currentTimeMillis() + 300
            }
        }
        replies()
    }

    private fun chat(id: Long, name: String) = buildJsonObject {
        put("id", id)
        if (id < 0) {
            put("type", "group"); put("title", "Group $id")
        } else {
            put("type", "private"); put("first_name", name)
        }
    }

    private fun now() = System.currentTimeMillis() / 1000
}

fun main(args: Array<String>) {
    val stub = TelegramApiStub(args.firstOrNull()?.toInt() ?: 8081)
    println("Telegram Bot API stand-in listening on http://127.0.0.1:${stub.port}")
}
