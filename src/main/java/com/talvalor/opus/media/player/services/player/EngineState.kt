/*
 * Models the engine lifecycle as a closed set of states; only Error carries data, a message that
 * may be null.
 */
package com.talvalor.opus.media.player.services.player

/** Lifecycle state of the active engine. */
sealed interface EngineState {
    data object Idle : EngineState
    data object Opening : EngineState
    data object Buffering : EngineState
    data object Playing : EngineState
    data object Paused : EngineState
    data object Ended : EngineState
    data class Error(val message: String?) : EngineState

    /**
     * True only for Playing, so Buffering and Paused both report false.
     */
    val isPlaying: Boolean get() = this is Playing
}
