/*
 * Holds detail data for a title, decoded with kotlinx.serialization; every field defaults to null,
 * so keys missing from the input leave fields null. The logo, rating, seasons and seasons_detail
 * fields go through custom serializers, and logoURL reads the url from the decoded logo.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * seasonsDetail is keyed by String, matching JSON object keys, with one episode list per key.
 */
@Serializable
data class TMDBDetail(
    val name: String? = null,

    @Serializable(with = TmdbLogoSerializer::class)
    val logo: TMDBLogo? = null,

    val image: String? = null,
    val backdrop: String? = null,

    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val plot: String? = null,

    @Serializable(with = FlexibleStringSerializer::class)
    val rating: String? = null,

    val releasedate: String? = null,
    val trailer: String? = null,

    @SerialName("external_ids")
    val externalIds: ExternalIDs? = null,

    @Serializable(with = LenientSeasonsSerializer::class)
    val seasons: List<Int>? = null,

    @SerialName("seasons_detail")
    @Serializable(with = LenientSeasonsDetailSerializer::class)
    val seasonsDetail: Map<String, List<TMDBEpisode>>? = null
) {
    /**
     * Computed on each read with no backing field, so it is not serialized; it yields null
     * whenever logo is null.
     */
    val logoURL: String?
        get() = logo?.url
}
