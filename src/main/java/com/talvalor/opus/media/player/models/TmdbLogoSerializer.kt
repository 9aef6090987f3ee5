/*
 * Turns a logo field that arrives as either a JSON object or a bare string into a TMDBLogo, and
 * always writes it back as an object. Only JSON decoders and encoders are accepted.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Repairs TMDB responses: [logo] sometimes comes as a plain URL string or as an object ([TMDBLogo]).
 */
internal object TmdbLogoSerializer : KSerializer<TMDBLogo?> {
    private val inner = TMDBLogo.serializer()
    override val descriptor: SerialDescriptor = inner.descriptor

    override fun deserialize(decoder: Decoder): TMDBLogo? {
        val jsonDecoder = decoder as? JsonDecoder
            ?: error("JSON only")
        // The raw element's shape picks the branch: objects use the generated serializer, strings
        // become a url-only TMDBLogo, and JSON null, numbers, booleans and arrays give null.
        val el = jsonDecoder.decodeJsonElement()
        return when (el) {
            is JsonObject -> jsonDecoder.json.decodeFromJsonElement(inner, el)
            is JsonPrimitive -> if (el.isString) TMDBLogo(url = el.content) else null
            else -> null
        }
    }

    override fun serialize(encoder: Encoder, value: TMDBLogo?) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: error("JSON only")
        // A string read in is written out as an object.
        if (value == null) jsonEncoder.encodeNull()
        else jsonEncoder.encodeSerializableValue(inner, value)
    }
}
