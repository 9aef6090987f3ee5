/*
 * start registers one HttpServer context per prefix, each wrapped by guarded, which turns
 * IllegalArgumentException into a 400 and always closes the exchange; backend and provider share
 * one Catalogue built from the seed. pair, setPremium and setFreeLimitRemaining do nothing before
 * start, and tickets are kept only in memory.
 */
package com.talvalor.opus.media.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/*
 * Stands in for every server the app talks to, on one loopback port: the app's backend under
 * api/v3/ (BuildConfig.API_BASE_URL, read from opus.apiBaseUrl), the support-ticket service under
 * support/ (opus.supportApiUrl), the IPTV provider under provider/, and the phone's side of QR
 * pairing under standin/ (opus.qrLinkBaseUrl). Tests start it in-process on a free port.
 */
class StandInServer(private val seed: Seed = Seed.load()) : AutoCloseable {

    /** A support ticket as the ticket service received it. */
    data class Ticket(val email: String, val message: String, val attributes: JsonObject)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var backend: StandInBackend? = null
    private val received = CopyOnWriteArrayList<Ticket>()

    val port: Int get() = checkNotNull(server) { "StandInServer is not started" }.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    val apiBaseUrl: String get() = baseUrl + "api/v3/"
    val supportUrl: String get() = baseUrl + "support/api/ticket"
    val qrLinkBaseUrl: String get() = baseUrl + "standin/qrcode"
    /** Root of the stand-in IPTV provider (Xtream panel base and M3U file). */
    val providerUrl: String get() = baseUrl + "provider/"
    val tickets: List<Ticket> get() = received.toList()

    /** Binds to 127.0.0.1 only; port 0 takes a free one. */
    fun start(port: Int = 0): StandInServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server = http
        val catalogue = Catalogue(seed)
        val backend = StandInBackend(seed, catalogue, providerUrl).also { backend = it }
        val provider = StandInProvider(seed, catalogue, providerUrl)
        http.createContext("/api/v3/") { ex -> guarded(ex) { api(ex, backend) } }
        http.createContext("/provider/") { ex -> guarded(ex) { provider.handle(ex, ex.requestURI.path.removePrefix("/provider/"), query(ex)) } }
        http.createContext("/support/") { ex -> guarded(ex) { ticket(ex) } }
        http.createContext("/standin/") { ex -> guarded(ex) { phone(ex) } }
        // Daemon threads: an endless live stream must not keep the JVM alive after close().
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        http.executor = executor
        http.start()
        return this
    }

    /** The phone's pairing step: links the device showing [code] to the seeded account. */
    fun pair(code: String): Boolean = backend?.pair(code) ?: false

    /** Premium is bought in another app; only a test may turn it on here. */
    fun setPremium(value: Boolean) {
        backend?.let { synchronized(it) { it.premium = value } }
    }

    /** The free limit runs in real time; a test may shorten what is left. */
    fun setFreeLimitRemaining(ms: Int) {
        backend?.setFreeLimitRemaining(ms)
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun api(ex: HttpExchange, backend: StandInBackend) {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val path = ex.requestURI.path.removePrefix("/api/v3/")
        val (status, reply) = backend.handle(path, ex.requestHeaders.getFirst("Authorization"), body)
        ex.send(status, reply.toString(), JSON)
    }

    private fun ticket(ex: HttpExchange) {
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val attributes = body["attributes"] as? JsonObject
        val ticket = Ticket(body.s("email").orEmpty(), body.s("message").orEmpty(), attributes ?: JsonObject(emptyMap()))
        when {
            ex.requestMethod != "POST" || ex.requestURI.path != "/support/api/ticket" -> ex.send(404, """{"error":"Not found"}""", JSON)
            '@' !in ticket.email || ticket.message.isBlank() || attributes == null -> ex.send(400, """{"message":"email, message and attributes are required"}""", JSON)
            else -> ex.send(200, obj("done" to true, "ticket" to received.apply { add(ticket) }.size).toString(), JSON)
        }
    }

    /** POST standin/pair?code=… pairs; standin/qrcode?code=… (or /qrcode/CODE) is the page a phone opens from the QR code. */
    private fun phone(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/standin/")
        val code = (query(ex)["code"] ?: path.substringAfter("qrcode/", "")).filter(Char::isDigit)
        when {
            path == "pair" && ex.requestMethod == "POST" -> pair(code).let { ex.send(if (it) 200 else 404, obj("done" to it, "code" to code).toString(), JSON) }
            path.startsWith("qrcode") -> ex.send(
                200,
                "<html><body><form method=\"post\" action=\"/standin/pair?code=$code\">Pair $code with ${seed.account.email} <button>Pair</button></form></body></html>",
                "text/html; charset=utf-8",
            )
            else -> ex.send(404, """{"done":false}""", JSON)
        }
    }

    private fun guarded(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalArgumentException) {
            // Malformed JSON in a request body.
            runCatching { ex.send(400, obj("done" to false, "message" to e.message).toString(), JSON) }
        } finally {
            ex.close()
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}

/** Sends a text reply; HEAD gets the headers alone. */
internal fun HttpExchange.send(status: Int, text: String, type: String) = sendBytes(text.toByteArray(), type, status)

internal fun HttpExchange.sendBytes(bytes: ByteArray, type: String, status: Int = 200) {
    responseHeaders.set("Content-Type", type)
    if (requestMethod == "HEAD") {
        sendResponseHeaders(status, -1)
    } else {
        sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        responseBody.use { it.write(bytes) }
    }
}
