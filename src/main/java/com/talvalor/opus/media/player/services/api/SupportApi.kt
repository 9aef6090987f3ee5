/*
 * Posts a support ticket as JSON to the BuildConfig URL and turns the outcome into either a normal
 * return or a thrown error. sendSupportTicket builds the request, execute runs it on the IO
 * dispatcher and returns the status code with the body text, and failureFor judges both, parsing
 * the body through decodeOrNull. Transport failures become ApiError.NetworkError, while a bad URL
 * or a rejected ticket becomes a SupportRequestError.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.BuildConfig
import com.talvalor.opus.media.player.core.network.ApiError
import com.talvalor.opus.media.player.core.network.opusJson
import com.talvalor.opus.media.player.models.SupportErrorResponse
import com.talvalor.opus.media.player.models.SupportRequest
import com.talvalor.opus.media.player.models.SupportRequestError
import com.talvalor.opus.media.player.models.SupportResponse
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends in-app support tickets to the support endpoint.
 */
@Singleton
class SupportApi @Inject constructor(
    private val httpClient: OkHttpClient,
) {
    /**
     * Returns normally only for a 2xx reply whose body decodes with done set to true. The URL is
     * parsed while the request is built, so a bad URL throws InvalidURL before any network call.
     */
    @Suppress("ThrowsCount")
    suspend fun sendSupportTicket(request: SupportRequest) {
        val httpRequest = Request.Builder()
            .url(supportUrl())
            .header("Content-Type", "application/json")
            .post(
                opusJson.encodeToString(SupportRequest.serializer(), request).toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()
        val (statusCode, body) = execute(httpRequest)
        failureFor(statusCode, body)?.let { throw it }
    }

    @Suppress("ThrowsCount")
    private fun supportUrl(): HttpUrl = BuildConfig.SUPPORT_API_URL.toHttpUrlOrNull()
        ?: throw SupportRequestError.InvalidURL

    @Suppress("ThrowsCount", "TooGenericExceptionCaught")
    private suspend fun execute(httpRequest: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            httpClient.newCall(httpRequest).execute().use { response ->
                val body = response.body?.string().orEmpty()
                response.code to body
            }
        } catch (error: IOException) {
            throw ApiError.NetworkError
        }
    }

    /** Returns the [SupportRequestError] to throw, or null if the ticket was accepted. */
    private fun failureFor(statusCode: Int, body: String): SupportRequestError? = if (statusCode !in SUCCESS_RANGE) {
        // message wins over error, and empty strings are skipped. For example,
        // {"message":"","error":"Quota"} yields ServerMessage("Quota"), while a body that cannot
        // be parsed falls through to RequestFailed.
        val serverMessage = decodeOrNull(SupportErrorResponse.serializer(), body)?.let { error ->
            error.message?.takeIf { it.isNotEmpty() } ?: error.error?.takeIf { it.isNotEmpty() }
        }
        if (serverMessage != null) {
            SupportRequestError.ServerMessage(serverMessage)
        } else {
            SupportRequestError.RequestFailed
        }
    } else {
        val response = decodeOrNull(SupportResponse.serializer(), body)
        // A 2xx reply still fails unless done is true. For example, a 204 with an empty body fails
        // to decode and gives RequestFailed.
        if (response?.done == true) {
            null
        } else {
            SupportRequestError.RequestFailed
        }
    }

    private fun <T> decodeOrNull(deserializer: DeserializationStrategy<T>, body: String): T? =
        try {
            opusJson.decodeFromString(deserializer, body)
        } catch (_: IllegalArgumentException) {
            null
        }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val SUCCESS_RANGE = 200..299
    }
}
