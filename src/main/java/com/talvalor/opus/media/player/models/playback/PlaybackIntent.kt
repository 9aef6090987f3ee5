/*
 * Requested playback action, either play or pause, with no other values.
 */
package com.talvalor.opus.media.player.models.playback

enum class PlaybackIntent {
    PLAY,
    PAUSE,
}
