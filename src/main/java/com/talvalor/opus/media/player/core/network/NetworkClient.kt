/*
 * Turns an endpoint, a method and an optional body into an OkHttp request against the configured
 * base URL, then decodes the reply with opusJson. The reified overloads look up serializers and
 * delegate to the explicit request, and get is request with no body. Each failure leaves as an
 * ApiError: a missing token or a 401 first emits unauthorizedSignal and then throws Unauthorized,
 * other non-2xx statuses give ServerError, IO failures give NetworkError, and decode failures give
 * DecodingError.
 */
package com.talvalor.opus.media.player.core.network

import com.talvalor.opus.media.player.BuildConfig
import com.talvalor.opus.media.player.core.Log
import com.talvalor.opus.media.player.core.storage.TokenStore
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON API client built on OkHttp. Sends requests on the IO dispatcher,
 * validates the status code and decodes the response body.
 */
@Singleton
class NetworkClient @Inject constructor(
    private val httpClient: OkHttpClient,
    private val tokenStore: TokenStore,
    private val unauthorizedSignal: UnauthorizedSignal,
) {

    private val baseUrl = BuildConfig.API_BASE_URL

    suspend fun <B, R> request(
        endpoint: String,
        method: HttpMethod,
        body: B? = null,
        bodySerializer: SerializationStrategy<B>? = null,
        responseSerializer: DeserializationStrategy<R>,
        timeout: Duration? = null,
        authenticated: Boolean = true,
    ): R {
        // The request is built before any network work, so a missing token throws Unauthorized
        // without a call being made.
        val request = makeRequest(endpoint, method, body, bodySerializer, authenticated)

        // A per-call timeout gets a derived client that differs only in callTimeout, so the
        // injected httpClient keeps its settings for other calls.
        val client = if (timeout != null) {
            httpClient.newBuilder()
                .callTimeout(timeout.toJavaDuration())
                .build()
        } else {
            httpClient
        }

        val (statusCode, responseBody) = send(client, request)
        // The status is checked before decoding, so an error response body is never decoded; for
        // example, a 404 becomes ServerError(404).
        validate(statusCode)

        return try {
            opusJson.decodeFromString(responseSerializer, responseBody)
        } catch (e: IllegalArgumentException) {
            if (BuildConfig.DEBUG) Log.w(TAG, "decode failed for $endpoint", e)
            throw ApiError.DecodingError(e)
        }
    }

    /**
     * The body serializer is looked up only when body is non-null; with a null body, makeRequest
     * encodes nothing.
     */
    suspend inline fun <reified B, reified R> request(
        endpoint: String,
        method: HttpMethod,
        body: B? = null,
        timeout: Duration? = null,
        authenticated: Boolean = true,
    ): R = request(
        endpoint = endpoint,
        method = method,
        body = body,
        bodySerializer = body?.let { serializer<B>() },
        responseSerializer = serializer<R>(),
        timeout = timeout,
        authenticated = authenticated,
    )

    /**
     * B is fixed to Unit and no body is passed, so the request is a plain GET.
     */
    suspend inline fun <reified R> get(
        endpoint: String,
        authenticated: Boolean = true,
    ): R = request<Unit, R>(
        endpoint = endpoint,
        method = HttpMethod.GET,
        authenticated = authenticated,
    )

    private suspend fun send(client: OkHttpClient, request: Request): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // A callTimeout expiry, or a connection lost while the body is read, also surfaces as an
            // IOException and becomes NetworkError; the original exception is not kept.
            try {
                val response = client.newCall(request).await()
                // use closes the response once the body is read, and a missing body is read as an
                // empty string.
                response.use { r -> r.code to (r.body?.string() ?: "") }
            } catch (e: IOException) {
                throw ApiError.NetworkError
            }
        }

    private fun <B> makeRequest(
        endpoint: String,
        method: HttpMethod,
        body: B?,
        bodySerializer: SerializationStrategy<B>?,
        authenticated: Boolean,
    ): Request {
        val builder = Request.Builder()
            .url(baseUrl + endpoint)
            .header("Content-Type", "application/json")

        if (authenticated) {
            // This may throw Unauthorized before the request is built.
            builder.header("Authorization", authorizationToken())
        }

        val requestBody = body?.let {
            encode(it, bodySerializer).toRequestBody(JSON_MEDIA_TYPE)
        }

        when (method) {
            HttpMethod.GET -> builder.get()
            HttpMethod.POST -> builder.post(requestBody ?: EMPTY_JSON.toRequestBody(JSON_MEDIA_TYPE))
        }

        return builder.build()
    }

    private fun validate(statusCode: Int) {
        // SUCCESS_RANGE is 200..299, so a 204 passes, a 401 signals and then throws Unauthorized,
        // and a 500 throws ServerError(500).
        if (statusCode !in SUCCESS_RANGE) {
            if (statusCode == UNAUTHORIZED) {
                unauthorizedSignal.emit()
                throw ApiError.Unauthorized
            }
            throw ApiError.ServerError(statusCode)
        }
    }

    private fun authorizationToken(): String {
        val token = tokenStore.getToken()
        // A null token and an empty token are both treated as signed out.
        if (token.isNullOrEmpty()) {
            unauthorizedSignal.emit()
            throw ApiError.Unauthorized
        }
        return token
    }

    private fun <B : Any> encode(body: B, bodySerializer: SerializationStrategy<B>?): String {
        // A missing serializer and an encoding failure both become Unknown rather than
        // DecodingError, because they happen before any request is sent.
        val ser = bodySerializer ?: throw ApiError.Unknown(
            IllegalArgumentException("Body için serializer verilmedi: ${body::class}")
        )
        return try {
            opusJson.encodeToString(ser, body)
        } catch (e: IllegalArgumentException) {
            throw ApiError.Unknown(e)
        }
    }

    private companion object {
        const val TAG = "NetworkClient"
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        // POST requests without a body send an empty object
        const val EMPTY_JSON = "{}"
        val SUCCESS_RANGE = IntRange(200, 299)
        const val UNAUTHORIZED = 401
    }
}
