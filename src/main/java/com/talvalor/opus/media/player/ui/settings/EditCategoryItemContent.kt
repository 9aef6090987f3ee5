/*
 * Draws one row of an editable category list whose entries are JSON objects held in a shared
 * snapshot list. Each row shows the name, a label on the first row, an optional count, up and down
 * arrows and a visibility switch. Clicks go to action objects that receive the list, the row index
 * and the two shared states, dirty and typeState. Those actions are remembered per list and index,
 * so recomposing the row reuses them. The private Arrow helper draws each move button and leaves
 * out the click handler when the button is disabled.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.ui.components.bool
import com.talvalor.opus.media.player.ui.components.int
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.theme.OpusColors

import kotlinx.serialization.json.JsonObject

// One row of the category editor; the category at index 0 is pinned.
internal class EditCategoryItemContent(
    private val list: SnapshotStateList<JsonObject>,
    private val dirty: MutableState<Set<String>>,
    private val typeState: MutableState<String>,
) {
    /**
     * Reads list[idx] directly, so idx must lie within 0..lastIndex or the read throws.
     */
    @Composable
    fun LazyItemScope.invoke(idx: Int) {
                val cat = list[idx]
                val pinned = idx == 0
                // The pinned row counts as on whatever it stores, and any other row is on only
                // when "visible" reads as true, so a missing or null value shows as off.
                val on = pinned || cat.bool("visible") == true
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // weight(1f) gives the name whatever width the trailing controls leave, and a
                    // long name stays on one line ending in an ellipsis.
                    Text(
                        cat.str("category_name").orEmpty(), modifier = Modifier.weight(1f),
                        color = if (on) Color.White else OpusColors.textMuted, fontSize = 13.sp,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis
                    )
                    if (pinned) Text(
                        str(R.string.home), color = OpusColors.textMuted, fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(OpusColors.surface)
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    )
                    // The count appears only when "count" reads as an integer; otherwise nothing
                    // takes its place.
                    cat.int("count")?.let {
                        Text(it.toString(), color = OpusColors.textMuted, fontSize = 11.sp)
                    }
                    // Up is enabled only from index 2 on, so row 1 can never be moved into the
                    // pinned slot; for example, idx 1 gives a disabled arrow.
                    Arrow(Icons.Filled.KeyboardArrowUp, enabled = idx > 1,
                        onClick = remember(list, idx) { MoveUpAction(list, idx, dirty, typeState) })
                    // With five rows, lastIndex is 4 and down is enabled for indices 1 to 3, so
                    // neither the pinned row nor the last row can move down.
                    Arrow(Icons.Filled.KeyboardArrowDown, enabled = idx in 1 until list.lastIndex,
                        onClick = remember(list, idx) { MoveDownAction(list, idx, dirty, typeState) })
                    if (pinned) {
                        // The pinned category has no switch.
                        Spacer(Modifier.width(52.dp))
                    } else {
                        // The callback is keyed on cat, so after a toggle it copies the updated
                        // object, keeping every other key and replacing "visible".
                        Switch(
                            checked = on,
                            onCheckedChange = remember(list, idx, cat) {
                                VisibilityToggleAction(list, idx, cat, dirty, typeState)
                            },
                            colors = SwitchDefaults.colors(checkedTrackColor = OpusColors.magenta)
                        )
                    }
                }
    }
}

/** A small up/down button; a disabled arrow is dimmed and takes no clicks. */
@Composable
private fun Arrow(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before background so the surface fill gets rounded corners, and pressable is
    // added after both so the click area is the same 28 dp box.
    Icon(
        icon,
        contentDescription = null,
        tint = if (enabled) Color.White else OpusColors.line,
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(OpusColors.surface)
            .then(if (enabled) Modifier.pressable(onClick) else Modifier),
    )
}
