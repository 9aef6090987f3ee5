/*
 * Stage a PlaybackFailure is attributed to: validation, runtime or recovery.
 */
package com.talvalor.opus.media.player.models.playback

enum class PlaybackFailureStage {
    VALIDATION,
    RUNTIME,
    RECOVERY,
}
