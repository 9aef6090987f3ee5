/*
 * Models playback as a closed set of lifecycle states, keyed by request UUID while Opening or
 * Failed and by session UUID while Active, plus derived flags readable without matching on the
 * state.
 */
package com.talvalor.opus.media.player.models.playback

import java.util.UUID

sealed interface PlaybackLifecycleState {
    data object Idle : PlaybackLifecycleState

    data class Opening(
        val requestID: UUID,
        val contentKind: PlaybackContentKind
    ) : PlaybackLifecycleState

    data class Active(
        val sessionID: UUID,
        val transport: PlaybackTransportState
    ) : PlaybackLifecycleState

    data class Failed(
        val requestID: UUID,
        val failure: PlaybackFailure
    ) : PlaybackLifecycleState

    /**
     * Shown while Opening, and while Active only if the transport is Waiting.
     */
    val isLoadingOverlayVisible: Boolean
        get() = when (this) {
            is Opening -> true
            is Active -> transport is PlaybackTransportState.Waiting
            is Failed -> false
            Idle -> false
        }

    val errorMessage: String?
        get() = (this as? Failed)?.failure?.message

    val transportState: PlaybackTransportState?
        get() = (this as? Active)?.transport

    /**
     * Waiting counts as paused only with a PAUSE intent; Failed also reads as paused.
     */
    val isPaused: Boolean
        get() = when (this) {
            is Active -> when (val t = transport) {
                is PlaybackTransportState.Paused -> true
                is PlaybackTransportState.Waiting -> t.intent == PlaybackIntent.PAUSE
                else -> false
            }
            is Failed -> true
            else -> false
        }
}
