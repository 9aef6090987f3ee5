/*
 * Moves one entry a place earlier and adds the current type to the dirty set.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.serialization.json.JsonObject

internal class MoveUpAction(
    private val list: SnapshotStateList<JsonObject>,
    private val index: Int,
    private val dirty: MutableState<Set<String>>,
    private val typeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With index 2, the entry is removed there and reinserted at 1, swapping it with the one
        // before.
        list.add(index - 1, list.removeAt(index))
        dirty.value = dirty.value + typeState.value
    }
}
