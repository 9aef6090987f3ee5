/*
 * Decodes a JSON primitive into a nullable Int, accepting quoted and decimal values as well as
 * plain numbers, and writes values back as plain JSON numbers.
 */
package com.talvalor.opus.media.player.models.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object FlexibleIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = nullableDescriptor("FlexibleInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        val raw = decoder.jsonElement() as? JsonPrimitive
        // Objects, arrays and JSON null all decode to null instead of failing.
        if (raw == null || raw is JsonNull) return null

        val trimmed = raw.content.trim()
        // Tries a whole number first, then a decimal truncated toward zero, so " 3.7" gives 3;
        // text that parses neither way gives null.
        return trimmed.toLongOrNull()?.toInt()
            ?: trimmed.toDoubleOrNull()?.toInt()
    }

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.json().encodeNull()
        else encoder.json().encodeInt(value)
    }
}
