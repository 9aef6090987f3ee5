/*
 * Bridges OkHttp's callback API to coroutines. await registers the cancel hook, enqueues the call
 * and gives AwaitCallback the continuation. The callback then resumes it once, with either the
 * open Response or the IOException. The isActive checks keep a late answer from resuming a
 * coroutine that was already cancelled.
 */
package com.talvalor.opus.media.player.core.network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Enqueues the call and suspends until OkHttp answers. The returned Response is open: the caller
 * closes it. Cancelling the coroutine cancels the call.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(AwaitCallback(cont))
}

/** Hands OkHttp's answer to the waiting coroutine. */
private class AwaitCallback(
    private val cont: CancellableContinuation<Response>,
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // A response that arrives after cancellation is closed here, since nobody will read it.
        if (cont.isActive) cont.resume(response) else response.close()
    }

    override fun onFailure(call: Call, e: IOException) {
        // Once the coroutine is cancelled it has already resumed with a cancellation, so this
        // failure is dropped.
        if (cont.isActive) cont.resumeWithException(e)
    }
}
