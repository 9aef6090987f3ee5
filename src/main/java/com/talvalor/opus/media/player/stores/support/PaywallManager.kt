/*
 * Publishes paywall visibility through a read-only StateFlow that also carries the last kind and
 * source. present shows the paywall only for an expired limit, and dismiss hides it.
 */
package com.talvalor.opus.media.player.stores.support

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PaywallManager @Inject constructor() {
    enum class Kind {
        DEFAULT,
    }

    enum class Source {
        QR_SYNC,
        SETTINGS,
        LIMIT_EXPIRED,
        UNKNOWN,
    }

    data class State(
        val isPresented: Boolean = false,
        val kind: Kind = Kind.DEFAULT,
        val source: Source = Source.UNKNOWN,
    )

    /**
     * Starts hidden with DEFAULT kind and UNKNOWN source.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun present(kind: Kind = Kind.DEFAULT, source: Source = Source.UNKNOWN) {
        // Only an expired limit brings up the paywall; other sources are ignored.
        if (source != Source.LIMIT_EXPIRED) {
            return
        }

        /**
         * Replaces the whole state; repeating the same call emits nothing new because StateFlow
         * skips equal values.
         */
        _state.value = State(
            isPresented = true,
            kind = kind,
            source = source,
        )
    }

    // Intentionally a no-op.
    fun cancelScheduledPresentationAfterQRSync() = Unit

    fun dismiss() {
        // copy keeps kind and source, so observers can still read why it was shown after it hides.
        _state.value = _state.value.copy(isPresented = false)
    }
}
