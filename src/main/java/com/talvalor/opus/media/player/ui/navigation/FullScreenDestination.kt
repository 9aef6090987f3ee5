/*
 * Names the full-window screens, with settings details carrying their page.
 */
package com.talvalor.opus.media.player.ui.navigation

sealed interface FullScreenDestination {
    data object Player : FullScreenDestination

    data object LivePlayer : FullScreenDestination

    data object Preview : FullScreenDestination

    data class SettingsDetail(val route: SettingsRoute) : FullScreenDestination

    /**
     * True only for Player and LivePlayer; Preview and SettingsDetail give false.
     */
    val requiresPlaybackAudioSession: Boolean
        get() = this is Player || this is LivePlayer
}
