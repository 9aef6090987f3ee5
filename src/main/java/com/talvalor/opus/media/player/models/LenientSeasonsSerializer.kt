/*
 * Serializer object for lists of Int, wrapping the kotlinx Int list serializer in
 * LenientSerializer.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.LenientSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

internal object LenientSeasonsSerializer : LenientSerializer<List<Int>>(
    ListSerializer(Int.serializer())
)
