/*
 * Playback error carrying its failing stage, a message and a recoverable flag.
 */
package com.talvalor.opus.media.player.models.playback

data class PlaybackFailure(
    val stage: PlaybackFailureStage,
    val message: String,
    val recoverable: Boolean,
)
