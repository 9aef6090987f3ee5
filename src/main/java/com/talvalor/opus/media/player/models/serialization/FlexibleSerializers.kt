/*
 * Shared helpers that give the flexible and lenient serializers raw JSON access and a nullable
 * primitive descriptor.
 */
package com.talvalor.opus.media.player.models.serialization

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder

/**
 * Reads the whole current value as a tree; any non-JSON format throws IllegalStateException.
 */
internal fun Decoder.jsonElement(): JsonElement =
    (this as? JsonDecoder)?.decodeJsonElement()
        ?: error("Flexible serializers support JSON only")

/**
 * Applies the same JSON-only check on the encoding side.
 */
internal fun Encoder.json(): JsonEncoder =
    this as? JsonEncoder ?: error("Flexible serializers support JSON only")

/**
 * Marks the descriptor nullable so serializers for Int? and String? may emit null.
 */
internal fun nullableDescriptor(name: String, kind: PrimitiveKind): SerialDescriptor =
    PrimitiveSerialDescriptor(name, kind).nullable
