package com.talvalor.opus.media.player.stores.content

import java.util.concurrent.CancellationException

/**
 * Runs [block], rethrowing cancellation and returning null when it throws
 * any other exception.
 */
internal inline fun <T> runGuarded(block: () -> T): T? =
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a null result.
        throw e
    } catch (_: Exception) {
        null
    }
