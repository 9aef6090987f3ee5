/*
 * Enumerates player routes; each one needs a playback audio session.
 */
package com.talvalor.opus.media.player.ui.navigation

enum class FullScreenRoute {
    PLAYER,
    LIVE_PLAYER;

    val requiresPlaybackAudioSession: Boolean
        get() = true
}
