/*
 * Decodes a Boolean that is false for anything other than an unquoted JSON true.
 */
package com.talvalor.opus.media.player.models.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonPrimitive

object LenientBoolDefaultFalseSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LenientBool", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean {
        // Objects and arrays give false instead of failing; JSON null has content "null", so it
        // also ends up false.
        val raw = decoder.jsonElement() as? JsonPrimitive ?: return false
        // Quoted "true" is rejected by the isString check, so only the bare literal counts.
        return !raw.isString && raw.content == "true"
    }

    override fun serialize(encoder: Encoder, value: Boolean) {
        encoder.json().encodeBoolean(value)
    }
}
