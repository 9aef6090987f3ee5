/*
 * Decodes a JSON primitive into a nullable String, keeping quoted strings as they are and turning
 * unquoted numbers into their text.
 */
package com.talvalor.opus.media.player.models.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object FlexibleStringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor = nullableDescriptor("FlexibleString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String? {
        val raw = decoder.jsonElement() as? JsonPrimitive
        // Objects, arrays and JSON null decode to null.
        if (raw == null || raw is JsonNull) return null
        return when {
            raw.isString -> raw.content
            // Unquoted values keep their text only if numeric, so 42 becomes "42" while true or
            // false becomes null.
            raw.content.toLongOrNull() != null || raw.content.toDoubleOrNull() != null -> raw.content
            else -> null
        }
    }

    /**
     * Always writes a quoted string, so a number that was read in is written back as a string.
     */
    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.json().encodeNull()
        else encoder.json().encodeString(value)
    }
}
