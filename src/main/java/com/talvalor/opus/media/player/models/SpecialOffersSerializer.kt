/*
 * Reads a locale-keyed map of offers from JSON given either as an object or as an array, and
 * always writes it back as an object. Both directions share one map serializer and one list
 * serializer, built once, and work only with JSON encoders and decoders.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

internal object SpecialOffersSerializer : KSerializer<Map<String, SpecialOffer>?> {

    private val mapSerializer = MapSerializer(String.serializer(), SpecialOffer.serializer())
    private val listSerializer = ListSerializer(SpecialOffer.serializer())
    /**
     * The map descriptor is reported even when the input is an array, so schema-based tooling sees
     * only the object form.
     */
    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    // Accepts either an object keyed by locale or an array of offers keyed by their own locale;
    // anything else or malformed content yields null.
    override fun deserialize(decoder: Decoder): Map<String, SpecialOffer>? {
        // A decoder for any other format fails here through error(), before the try below.
        val jsonDecoder = decoder as? JsonDecoder ?: error("JSON only")

        // The whole element is read first so the branch can be chosen by its JSON shape.
        val element = jsonDecoder.decodeJsonElement()
        return try {
            when (element) {
                is JsonObject -> jsonDecoder.json.decodeFromJsonElement(mapSerializer, element)

                is JsonArray -> jsonDecoder.json
                    .decodeFromJsonElement(listSerializer, element)
                    .mapNotNull { offer ->
                        offer.locale?.let { locale -> locale to offer }
                    }
                    .toMap()

                else -> null
            }
        } catch (_: SerializationException) {
            // A malformed entry nulls the whole map rather than failing the enclosing model.
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    override fun serialize(encoder: Encoder, value: Map<String, SpecialOffer>?) {
        val jsonEncoder = encoder as? JsonEncoder ?: error("JSON only")

        // Array input comes back out as an object, so the array form does not round-trip.
        if (value == null) {
            jsonEncoder.encodeNull()
        } else {
            jsonEncoder.encodeSerializableValue(mapSerializer, value)
        }
    }
}
