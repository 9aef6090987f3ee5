/*
 * Runs an OkHttp call as a suspending request and wraps the result as a ParserResponse. The URL
 * comes from response.request, so it reflects any redirects. The response is not closed here;
 * closing is left to the onClose callback, and a missing body becomes an empty Buffer.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.core.network.await
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

@Singleton
class OkHttpParserTransport @Inject constructor(private val client: OkHttpClient) : ParserTransport {
    override suspend fun execute(request: Request): ParserResponse {
        val response = client.newCall(request).await()
        val responseBody = response.body
        return ParserResponse(
            statusCode = response.code,
            url = response.request.url.toString(),
            body = responseBody?.source() ?: Buffer(),
            onClose = { response.close() },
        )
    }
}
