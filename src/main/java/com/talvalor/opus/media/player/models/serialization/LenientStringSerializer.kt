package com.talvalor.opus.media.player.models.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a field as String but degrades to `null` on numbers, booleans,
 * objects, arrays or null instead of throwing. Only content of string
 * type is accepted.
 */
internal object LenientStringSerializer : KSerializer<String?> {
    /**
     * Nullable descriptor, so a missing or JSON null value is reported as nullable rather than as
     * a required string.
     */
    override val descriptor: SerialDescriptor =
        nullableDescriptor(
            "LenientString",
            PrimitiveKind.STRING,
        )

    override fun deserialize(decoder: Decoder): String? {
        val element = decoder.jsonElement()
        // Only quoted JSON strings pass isString. For example, "42" yields "42", while a bare 42,
        // true, an object, an array or null yields null.
        return (element as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.json().encodeNull() else encoder.json().encodeString(value)
    }
}
