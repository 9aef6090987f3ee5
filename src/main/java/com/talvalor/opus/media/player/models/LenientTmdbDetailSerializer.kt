/*
 * Shares one LenientSerializer wrapping the generated TMDBDetail serializer.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.LenientSerializer

internal object LenientTmdbDetailSerializer : LenientSerializer<TMDBDetail>(
    TMDBDetail.serializer()
)
