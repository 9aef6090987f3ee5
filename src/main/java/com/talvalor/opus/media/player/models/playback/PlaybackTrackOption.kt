/*
 * Pairs a track identifier with a display title; equality compares both fields.
 */
package com.talvalor.opus.media.player.models.playback

data class PlaybackTrackOption(
    val id: String,
    val title: String
)
