/*
 * Broadcasts a data-less event to current collectors of events without suspending the caller.
 */
package com.talvalor.opus.media.player.core.network

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class UnauthorizedSignal @Inject constructor() {

    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun emit() {
        // With no collector the event is lost; once the one buffer slot is full, tryEmit drops
        // further events.
        _events.tryEmit(Unit)
    }
}
