/*
 * Serializable response model whose three fields each decode through the custom serializer named
 * on that property.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.LenientBoolDefaultFalseSerializer
import com.talvalor.opus.media.player.models.serialization.LenientIntSerializer
import kotlinx.serialization.Serializable

/**
 * Fields missing from input take their defaults: done false, detail and tmdbId null.
 */
@Serializable
data class DetailResponse(
    @Serializable(with = LenientBoolDefaultFalseSerializer::class)
    val done: Boolean = false,
    @Serializable(with = LenientTmdbDetailSerializer::class)
    val detail: TMDBDetail? = null,
    @Serializable(with = LenientIntSerializer::class)
    val tmdbId: Int? = null
)
