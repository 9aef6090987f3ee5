/*
 * Formats each log call as one stderr line of local time, level letter, tag and message, then
 * prints any throwable's stack trace; only e also passes tag, message and error to errorReporter.
 */
package com.talvalor.opus.media.player.core

import java.time.LocalTime
import kotlin.jvm.Volatile

/**
 * Console logger writing to stderr; errors are also passed to [errorReporter],
 * whose failures are ignored.
 */
object Log {
    /**
     * Volatile makes a reporter set on one thread visible to loggers on others; while null, errors
     * are only printed.
     */
    @Volatile
    var errorReporter: ((String, String, Throwable?) -> Unit)? = null

    fun d(tag: String, message: String) = write("D", tag, message, null)
    fun i(tag: String, message: String) = write("I", tag, message, null)
    fun w(tag: String, message: String, error: Throwable? = null) = write("W", tag, message, error)
    fun e(tag: String, message: String, error: Throwable? = null) {
        write("E", tag, message, error)
        // runCatching stops a failing reporter from throwing out of e; the stderr line is already
        // written by then.
        runCatching { errorReporter?.invoke(tag, message, error) }
    }

    private fun write(level: String, tag: String, message: String, error: Throwable?) {
        System.err.println("${LocalTime.now()} $level/$tag: $message")
        error?.printStackTrace()
    }
}
