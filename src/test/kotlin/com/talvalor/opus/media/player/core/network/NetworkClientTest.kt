/*
 * Exercises NetworkClient's mapping of failures onto ApiError, against the shared test server and
 * two clients whose interceptors fail without reaching any network. A 401 and a missing token must
 * both throw ApiError.Unauthorized and emit on the container's UnauthorizedSignal. A 404, a body
 * of the wrong shape and IO errors before or during the body map to ServerError, DecodingError and
 * NetworkError.
 */
package com.talvalor.opus.media.player.core.network

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.GenericResponse
import com.talvalor.opus.media.player.services.api.ApiPaths
import java.io.IOException
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.Test

/** NetworkClient's status mapping, against the stand-in backend (BuildConfig points at it). */
class NetworkClientTest {
    private val server = TestStandIn.server
    private val container = AppContainer()

    /** Runs [call] expecting Unauthorized, and waits until UnauthorizedSignal has been heard. */
    private fun assertUnauthorizedSignalled(call: suspend () -> Unit) = runBlocking {
        // UNDISPATCHED starts collecting events before call runs, so a signal emitted during the
        // call isn't missed; the five-second timeout turns a missing signal into a failure instead
        // of a hang.
        val heard = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { container.unauthorizedSignal.events.first() }
        }
        assertFailsWith<ApiError.Unauthorized> { call() }
        heard.await()
    }

    @Test
    fun `401 and a missing token raise Unauthorized and emit the signal`() {
        // A token the backend never issued is answered 401.
        container.tokenStore.saveToken("token-${UUID.randomUUID()}")
        assertUnauthorizedSignalled { container.authApi.tvCode() }
        // Without any token the call fails before it is sent.
        container.tokenStore.deleteToken()
        assertUnauthorizedSignalled { container.authApi.logout() }
    }

    @Test
    fun `other statuses, undecodable bodies and IO failures map to their ApiError`() = runBlocking {
        // The handshake stores a valid token, so the calls below fail because of their own
        // response rather than as Unauthorized.
        container.authApi.handshake(UUID.randomUUID().toString(), "windows", "PC", "PC", "US", null, "en", "10", "test")
        val client = container.networkClient
        assertEquals(
            ApiError.ServerError(404),
            assertFailsWith<ApiError.ServerError> { client.get<GenericResponse>("db/no/such/endpoint") },
        )
        // WHO_AM_I answers normally, but its body does not decode as a list of categories.
        assertFailsWith<ApiError.DecodingError> { client.get<List<Category>>(ApiPaths.WHO_AM_I) }
        val offline = NetworkClient(
            OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build(),
            container.tokenStore,
            container.unauthorizedSignal,
        )
        assertFailsWith<ApiError.NetworkError> { offline.get<GenericResponse>(ApiPaths.WHO_AM_I) }
        // The connection drops after the headers, while the body is read.
        val dropped = object : ForwardingSource(Buffer()) {
            override fun read(sink: Buffer, byteCount: Long): Long = throw IOException("connection reset")
        }
        val cut = NetworkClient(
            OkHttpClient.Builder().addInterceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(dropped.buffer().asResponseBody()).build()
            }.build(),
            container.tokenStore,
            container.unauthorizedSignal,
        )
        assertFailsWith<ApiError.NetworkError> { cut.get<GenericResponse>(ApiPaths.WHO_AM_I) }
        // runBlocking returns its last expression; Unit keeps the test method's return type void,
        // as JUnit requires.
        Unit
    }
}
