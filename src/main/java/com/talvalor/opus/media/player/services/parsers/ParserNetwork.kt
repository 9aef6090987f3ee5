/*
 * Builds OkHttp requests and sends them through a ParserTransport, reporting bad URLs, I/O
 * failures, non-2xx statuses and unparsable JSON as ParserError. requestJson calls requestString,
 * which calls send on the IO dispatcher; send hands back an open response that its caller must
 * close.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.core.network.opusJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object ParserNetwork {
    private val SUCCESS_RANGE = 200..299

    fun makeRequest(urlString: String, method: String = "GET"): Request {
        val url = urlString.toHttpUrlOrNull() ?: throw ParserError.InvalidURL
        return Request.Builder()
            .url(url)
            .method(method, null)
            .build()
    }

    suspend fun requestString(
        transport: ParserTransport,
        urlString: String,
    ): String = withContext(Dispatchers.IO) {
        val request = makeRequest(urlString)
        // use closes the response even when reading fails, so the transport's onClose hook still
        // runs.
        send(transport, request).use { response ->
            try {
                response.body.readUtf8()
            } catch (e: IOException) {
                throw ParserError.Network(e)
            }
        }
    }

    suspend fun requestJson(
        transport: ParserTransport,
        urlString: String,
    ): JsonElement {
        val content = requestString(transport, urlString)
        return try {
            opusJson.parseToJsonElement(content)
        } catch (_: IllegalArgumentException) {
            throw ParserError.InvalidContent
        }
    }

    suspend fun send(
        transport: ParserTransport,
        request: Request,
        validateStatusCode: Boolean = true,
    ): ParserResponse {
        val response = try {
            transport.execute(request)
        } catch (e: IOException) {
            throw ParserError.Network(e)
        }

        // A rejected response is closed here because the caller never receives it; with validation
        // off, any status is returned and the caller owns closing it.
        if (validateStatusCode && response.statusCode !in SUCCESS_RANGE) {
            response.close()
            throw ParserError.InvalidResponse
        }

        return response
    }
}
