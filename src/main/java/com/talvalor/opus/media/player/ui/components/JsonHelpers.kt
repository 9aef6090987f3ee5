/*
 * Provides null-tolerant readers and a copy-with-one-key helper for a kotlinx JsonObject. A
 * missing key gives null, just like a non-primitive value.
 */
package com.talvalor.opus.media.player.ui.components

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/*
 * Readers for the raw category objects the settings editor works on. JsonNull, objects and arrays
 * read as null; numbers and booleans come back as their text from str.
 */

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Any text that parses as an Int counts, so both 12 and "12" give 12, while 12.5 gives null.
 */
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

/**
 * A quoted "true" reads as true, just like the bare literal.
 */
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** A copy with [key] set to [value]; JsonObject itself is read-only. */
fun JsonObject.with(key: String, value: JsonElement): JsonObject = JsonObject(this + (key to value))
