package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * One episode inside [SeasonData.episodes]. Every field is nullable with a default, so episodes
 * from either parser or from the backend decode whatever keys they carry.
 */
@Serializable
data class EpisodeData(
    val season: String? = null,
    val episodeNum: String? = null,
    val episode: String? = null,
    val title: String? = null,
    val name: String? = null,
    val streamUrl: String? = null,
    val image: String? = null,
    val overview: String? = null,
    val runtime: Int? = null,
    val airdate: String? = null,
    val extension: String? = null,
    val infoURL: String? = null,
) {
    /**
     * Built from the content, never random, so the same episode has the same id in every copy:
     * the stream URL when present, else season, number and title.
     */
    val id: String
        get() = streamUrl ?: "${season ?: "0"}_${episodeNum ?: episode ?: "0"}_${title ?: name ?: ""}"

    /** M3U episodes keep the item name in title for the first episode of a season, in name after. */
    val displayName: String?
        get() = title ?: name
}
