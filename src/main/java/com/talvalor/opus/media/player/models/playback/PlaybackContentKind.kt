/*
 * Three content kinds; kotlinx serialization writes the lowercase SerialName, while title holds a
 * separate capitalized label.
 */
package com.talvalor.opus.media.player.models.playback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlaybackContentKind(
    val title: String,
) {
    @SerialName("live")
    LIVE("Live"),

    @SerialName("movie")
    MOVIE("Movie"),

    @SerialName("series")
    SERIES("Series"),
}
