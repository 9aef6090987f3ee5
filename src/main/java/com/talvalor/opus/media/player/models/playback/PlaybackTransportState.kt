/*
 * Closed set of transport states; only Waiting carries data, a reason plus the intent.
 */
package com.talvalor.opus.media.player.models.playback

sealed interface PlaybackTransportState {
    data object Playing : PlaybackTransportState
    data object Paused : PlaybackTransportState
    data class Waiting(val reason: WaitingReason, val intent: PlaybackIntent) : PlaybackTransportState
    data object Ended : PlaybackTransportState
}
