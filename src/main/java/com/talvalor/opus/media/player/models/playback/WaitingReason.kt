/*
 * Lists the four reasons a waiting state can carry, nothing more.
 */
package com.talvalor.opus.media.player.models.playback

enum class WaitingReason {
    INITIAL,
    BUFFERING,
    SEEKING,
    RECOVERING
}
