/*
 * Shared parser utilities: runParser turns low-level failures into ParserError, and the
 * JsonElement readers return null rather than throwing when a value has the wrong shape.
 */
package com.talvalor.opus.media.player.services.parsers

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Runs the block and maps I/O and parsing failures to ParserError; cancellation passes through.
internal suspend fun <T> runParser(block: suspend () -> T): T {
    return try {
        block()
    } catch (e: ParserError) {
        throw e
    } catch (e: CancellationException) {
        // java.util.concurrent.CancellationException extends IllegalStateException, so this catch
        // must stay above that one, or a coroutine cancellation would be reported as
        // InvalidContent.
        throw e
    } catch (e: IOException) {
        throw ParserError.Network(e)
    } catch (_: IllegalArgumentException) {
        // kotlinx.serialization's SerializationException is an IllegalArgumentException, so
        // decoding failures inside the block end up here.
        throw ParserError.InvalidContent
    } catch (_: IllegalStateException) {
        throw ParserError.InvalidContent
    }
}

internal fun JsonElement?.stringValue(): String? {
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.content
}

internal fun JsonElement?.intValue(): Int? {
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null

    val content = primitive.content
    // Integer text converts directly, so "42" gives 42; "3.7" fails toLongOrNull and is truncated
    // to 3; "abc" gives null.
    return content.toLongOrNull()?.toInt() ?: content.toDoubleOrNull()?.toInt()
}

internal fun JsonElement?.doubleValue(): Double? {
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.content.toDoubleOrNull()
}

internal fun JsonElement?.asObjectOrNull(): JsonObject? {
    return this as? JsonObject
}

internal fun JsonElement?.asArrayOrNull(): JsonArray? {
    return this as? JsonArray
}

internal fun JsonElement?.asObjectList(): List<JsonObject>? {
    val array = this.asArrayOrNull() ?: return null
    val objects = array.mapNotNull { it as? JsonObject }
    // All-or-nothing: [{}, 1] keeps one object out of two elements and yields null, while an empty
    // array yields an empty list.
    return objects.takeIf { it.size == array.size }
}
