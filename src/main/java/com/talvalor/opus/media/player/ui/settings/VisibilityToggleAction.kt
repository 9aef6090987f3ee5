/*
 * Replaces the entry at index with a copy of cat whose visible field holds the given flag, then
 * adds the current type to the dirty set.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.talvalor.opus.media.player.ui.components.with

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class VisibilityToggleAction(
    private val list: SnapshotStateList<JsonObject>,
    private val index: Int,
    private val cat: JsonObject,
    private val dirty: MutableState<Set<String>>,
    private val typeState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        list[index] = cat.with("visible", JsonPrimitive(v))
        // Because dirty is a set, toggling one type several times records that type only once.
        dirty.value = dirty.value + typeState.value
    }
}
