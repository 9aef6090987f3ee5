/*
 * Decodes a nullable Int only from unquoted whole-number literals, stricter than the flexible
 * variant that also takes quoted and decimal values.
 */
package com.talvalor.opus.media.player.models.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonPrimitive

object LenientIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = nullableDescriptor("LenientInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        val raw = decoder.jsonElement() as? JsonPrimitive ?: return null
        // Quoted numbers such as "5" give null.
        if (raw.isString) return null
        // Decimals like 2.5, booleans and null fail toLongOrNull and give null; values beyond Int
        // range are narrowed by toInt.
        return raw.content.toLongOrNull()?.toInt()
    }

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.json().encodeNull()
        else encoder.json().encodeInt(value)
    }
}
