/*
 * Transport-neutral HTTP response whose close delegates to the supplied onClose callback, which by
 * default does nothing.
 */
package com.talvalor.opus.media.player.services.parsers

import java.io.Closeable
import okio.BufferedSource

class ParserResponse(
    val statusCode: Int,
    val url: String,
    val body: BufferedSource,
    private val onClose: () -> Unit = {},
) : Closeable {
    override fun close() {
        onClose.invoke()
    }
}
