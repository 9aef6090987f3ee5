/*
 * Serializer object for maps from string keys to TMDBEpisode lists, built from kotlinx map and
 * list serializers and handed to LenientSerializer.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.LenientSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal object LenientSeasonsDetailSerializer : LenientSerializer<Map<String, List<TMDBEpisode>>>(
    MapSerializer(String.serializer(), ListSerializer(TMDBEpisode.serializer()))
)
