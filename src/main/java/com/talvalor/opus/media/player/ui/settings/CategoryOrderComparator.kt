package com.talvalor.opus.media.player.ui.settings

import com.talvalor.opus.media.player.ui.components.int

import kotlinx.serialization.json.JsonObject

import java.util.Comparator

import kotlin.comparisons.compareValues

// Categories without an "order" value sort after all ordered ones.
internal class CategoryOrderComparator : Comparator<JsonObject> {
    /**
     * Equal or missing orders compare as 0; an explicit Int.MAX_VALUE ties with missing.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(a.int("order") ?: Int.MAX_VALUE, b.int("order") ?: Int.MAX_VALUE)
}
