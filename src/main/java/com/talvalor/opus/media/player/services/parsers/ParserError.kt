/*
 * Failure types thrown by the parsers; Network keeps the underlying IOException as its cause, and
 * the others are singletons with fixed messages.
 */
package com.talvalor.opus.media.player.services.parsers

import java.io.IOException

sealed class ParserError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    data object InvalidURL : ParserError("invalid url")
    data object InvalidResponse : ParserError("invalid response")
    data object InvalidContent : ParserError("invalid content")
    data class Network(val error: IOException) : ParserError("network error", error)
}
