package com.talvalor.opus.media.player.core.network

import java.net.NetworkInterface
import java.util.Collections
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class NetworkMonitor @Inject constructor() {

    /**
     * The initial value is read synchronously at construction, so polling reports only later
     * changes.
     */
    private val _isConnected = MutableStateFlow(currentlyConnected())

    /** Current connection state. */
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * With a buffer of one, tryEmit never suspends. A value is lost with no collector, or when one
     * is still unread.
     */
    private val _statusChanges = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    /** Emits the new state on each connectivity change. */
    val statusChanges: SharedFlow<Boolean> = _statusChanges.asSharedFlow()

    /**
     * Own check using java.net (no Context): connected if any active
     * interface, neither loopback nor virtual, has addresses assigned.
     */
    private fun currentlyConnected(): Boolean = try {
        (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList())
            .any { nif ->
                nif.isUp &&
                    !nif.isLoopback &&
                    !nif.isVirtual &&
                    nif.inetAddresses.toList().isNotEmpty()
            }
    } catch (e: Throwable) {
        // On a system failure, assume connected.
        true
    }

    private companion object {
        const val POLL_MS = 3000L
    }

    /**
     * The scope has no owner and the loop never ends, so polling lasts as long as this singleton.
     */
    init {
        // Polls every POLL_MS and publishes only the state changes.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (true) {
                // The delay comes first, so a change is seen up to POLL_MS (3 s) late.
                delay(POLL_MS)
                val now = currentlyConnected()
                // This check makes statusChanges emit only real transitions, which a SharedFlow
                // would not filter by itself.
                if (_isConnected.value != now) {
                    _isConnected.value = now
                    _statusChanges.tryEmit(now)
                }
            }
        }
    }
}
