/*
 * Pluggable executor that turns an OkHttp request into a ParserResponse.
 */
package com.talvalor.opus.media.player.services.parsers

import java.io.IOException
import okhttp3.Request

interface ParserTransport {
    @Throws(IOException::class)
    suspend fun execute(request: Request): ParserResponse
}
