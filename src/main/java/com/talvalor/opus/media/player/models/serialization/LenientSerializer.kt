/*
 * Wraps any serializer so that a value it cannot decode becomes null instead of stopping the
 * surrounding decode. Subclasses supply the inner serializer. The element is read whole before the
 * inner serializer runs, so a bad field is fully consumed and parsing goes on past it.
 */
package com.talvalor.opus.media.player.models.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull

abstract class LenientSerializer<T : Any>(
    private val inner: KSerializer<T>
) : KSerializer<T?> {
    override val descriptor: SerialDescriptor = inner.descriptor.nullable

    override fun deserialize(decoder: Decoder): T? {
        val json = decoder as? JsonDecoder ?: error("Flexible serializers support JSON only")
        val raw = json.decodeJsonElement()
        // JSON null is returned as null without calling the inner serializer.
        if (raw is JsonNull) return null

        return try {
            // Uses the caller's own Json configuration; any SerializationException or
            // IllegalArgumentException from the inner serializer becomes null.
            json.json.decodeFromJsonElement(inner, raw)
        } catch (ignored: SerializationException) {
            null
        } catch (ignored: IllegalArgumentException) {
            null
        }
    }

    override fun serialize(encoder: Encoder, value: T?) {
        // Non-null values go through the inner serializer unchanged.
        if (value == null) encoder.json().encodeNull()
        else encoder.encodeSerializableValue(inner, value)
    }
}
