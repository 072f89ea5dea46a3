// Stand-in for the servers the app calls and that can't be had here: the mail API
// (POST {baseApiUrl}api/mutate?id={accountId}) and Firebase's token endpoint
// (POST {firebaseAuthEmulatorUrl}/securetoken.googleapis.com/v1/token?key=...). It listens on this
// machine; the app reaches it through the Config meta-data in its manifest.
package shortwave.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException
import org.json.JSONObject

class MailApiServer private constructor(private val server: HttpServer) {
    /** What api/mutate has applied to one thread. */
    data class ThreadState(val inboxStatus: String?, val flags: Set<String>)

    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val idTokens = ConcurrentHashMap.newKeySet<String>()
    private val threads = ConcurrentHashMap<Pair<String, String>, ThreadState>()

    init {
        server.createContext("/securetoken.googleapis.com/v1/token") { exchange -> exchange.use(::refresh) }
        server.createContext("/api/mutate") { exchange -> exchange.use(::mutate) }
    }

    /** Signs a user in as the web app would: an id token and the refresh token that renews it. */
    fun signIn(): Pair<String, String> {
        val refreshToken = "refresh-" + UUID.randomUUID()
        refreshTokens += refreshToken
        return issueIdToken() to refreshToken
    }

    fun thread(accountId: String, threadId: String): ThreadState? = threads[accountId to threadId]

    fun stop() = server.stop(0)

    /**
     * Issued id tokens stay accepted as long as the server runs, although expires_in says 3600.
     * Real Firebase id tokens expire after an hour.
     */
    private fun issueIdToken() = ("id-" + UUID.randomUUID()).also { idTokens += it }

    private fun refresh(exchange: HttpExchange) {
        val form = parseQuery(exchange.requestBody.readBytes().decodeToString())
        val refreshToken = form["refresh_token"]
        // The API key is checked only for being present, unlike Firebase, which rejects a key that
        // is not valid.
        if (exchange.requestMethod != "POST" || parseQuery(exchange.requestURI.rawQuery)["key"].isNullOrEmpty() ||
            form["grant_type"] != "refresh_token" || refreshToken == null || refreshToken !in refreshTokens
        ) {
            return exchange.respond(400, JSONObject(mapOf("error" to "INVALID_REFRESH_TOKEN")))
        }
        // The reply carries only these three fields. Firebase's token endpoint also returns fields
        // such as access_token, token_type, user_id and project_id.
        exchange.respond(
            200,
            JSONObject(mapOf("id_token" to issueIdToken(), "refresh_token" to refreshToken, "expires_in" to "3600"))
        )
    }

    private fun mutate(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val accountId = parseQuery(exchange.requestURI.rawQuery)["id"]
        if (exchange.requestMethod != "POST" || token == null || token !in idTokens || accountId == null) {
            return exchange.respond(401, JSONObject(mapOf("error" to "UNAUTHENTICATED")))
        }
        val updates = try {
            val updates = JSONObject(exchange.requestBody.readBytes().decodeToString())
                .getJSONObject("updateThreadMetadata").getJSONArray("updates")
            (0 until updates.length()).map { updates.getJSONObject(it).also { update -> update.getString("threadId") } }
        } catch (e: JSONException) {
            return exchange.respond(400, JSONObject(mapOf("error" to "BAD_REQUEST")))
        }
        for (update in updates) {
            val key = accountId to update.getString("threadId")
            val before = threads[key] ?: ThreadState(null, emptySet())
            val flagsToAdd = update.optJSONArray("flagsToAdd")
            threads[key] = ThreadState(
                update.optString("inboxStatus").ifEmpty { before.inboxStatus },
                before.flags + (0 until (flagsToAdd?.length() ?: 0)).map { flagsToAdd!!.getString(it) },
            )
        }
        exchange.respond(200, JSONObject())
    }

    private fun HttpExchange.respond(status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun parseQuery(query: String?): Map<String, String> =
        query.orEmpty().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        /** Listens on this machine's loopback interface. */
        fun start(port: Int): MailApiServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return MailApiServer(server).also { server.start() }
        }

        /** README: serves on the port given (18080, the manifest's, by default) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 18080
            start(port)
            println("Mail API and token stand-in listening on localhost:$port")
        }
    }
}
