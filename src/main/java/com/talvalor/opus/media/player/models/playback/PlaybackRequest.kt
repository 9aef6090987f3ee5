/*
 * Describes one item to play: identity, display text, content kind and URL, plus optional start
 * position, expected duration, timeline offset and series context.
 */
package com.talvalor.opus.media.player.models.playback

data class PlaybackRequest(
    val id: String,
    val title: String,
    val metadataSubtitle: String?,
    val summary: String?,
    val contentKind: PlaybackContentKind,
    val canonicalURL: String,
    val startPosition: Double?,
    val expectedDuration: Double? = null,
    val timelineOffset: Double = 0.0,
    val seriesContext: SeriesPlaybackContext? = null
)
