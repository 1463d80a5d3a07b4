// Stand-in for the partner WireGuard API server: an HTTP server on 127.0.0.1 and a free port
// that opens, keeps and closes WireGuard sessions.
package unified.vpn.sdk

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PartnerWireguardApiServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(HOST, 0), 0)
    private val sessions = ConcurrentHashMap<String, AtomicInteger>()
    private val addresses = AtomicInteger(1)
    private val keyPair = KeyPair()
    private val gson = Gson()

    val address: String
        get() = "$HOST:${server.address.port}"

    init {
        server.createContext("/wireguard/") { exchange ->
            val params = exchange.requestBody.bufferedReader().readText().split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val session = sessions[params["session_id"].orEmpty()]
            val (code, body) = when {
                exchange.requestURI.path == "/wireguard/connect" -> connect(params)
                session == null -> 403 to "{\"error\":\"session not found\"}"
                exchange.requestURI.path == "/wireguard/update" -> 200 to "{\"updates\":${session.incrementAndGet()}}"
                exchange.requestURI.path == "/wireguard/disconnect" -> {
                    sessions.remove(params["session_id"])
                    200 to "{}"
                }
                else -> 404 to "{}"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun connect(params: Map<String, String>): Pair<Int, String> {
        if (params["token"].isNullOrEmpty() || params["public_key"].isNullOrEmpty()) {
            return 401 to "{\"error\":\"token and public_key required\"}"
        }
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = AtomicInteger()
        return 200 to gson.toJson(
            mapOf(
                "session_id" to sessionId,
                "server_public_key" to keyPair.publicKey.toBase64(),
                "internal_ip" to "10.7.0.${addresses.incrementAndGet()}/32",
                "connect_address" to HOST,
                "connect_port" to WIREGUARD_PORT,
                "dns_servers" to listOf("10.7.0.1"),
                "keep_alive_seconds" to 25,
                "return_params" to mapOf("node" to "node-$HOST")
            )
        )
    }

    /** How many updates the open session has had. */
    fun updates(sessionId: String) = sessions[sessionId]?.get() ?: 0

    /** Forgets every session, as a server that dropped them. */
    fun dropSessions() = sessions.clear()

    override fun close() = server.stop(0)

    companion object {
        const val HOST = "127.0.0.1"
        const val WIREGUARD_PORT = 51820
    }
}
