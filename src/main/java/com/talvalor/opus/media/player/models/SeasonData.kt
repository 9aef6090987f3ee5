/*
 * A deserialized season, all fields optional, with its episodes and a derived key.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeasonData(
    @SerialName("season_number") val seasonNumber: String? = null,
    @SerialName("season_name")   val seasonName:   String? = null,
    val episodes: List<EpisodeData>? = null
) {
    /**
     * Nulls fall back to defaults, so number 2 with no name yields "2_".
     */
    val id: String get() = "${seasonNumber ?: "0"}_${seasonName ?: ""}"
}
