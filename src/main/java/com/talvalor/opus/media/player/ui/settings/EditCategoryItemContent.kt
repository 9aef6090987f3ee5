package com.talvalor.opus.media.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.theme.OpusColors

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// One row of the category editor; the category at index 0 is pinned.
private class EditCategoryItemContent(
    private val items: List<kotlinx.serialization.json.JsonElement?>,
    private val list: androidx.compose.runtime.snapshots.SnapshotStateList<kotlinx.serialization.json.JsonElement?>,
    private val dirty: androidx.compose.runtime.MutableState<Boolean>,
    private val typeDelegate: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    fun LazyItemScope.invoke(idx: Int) {
                // A null or non-object entry throws here.
                val cat = items[idx] as JsonObject
                val pinned = idx == 0
                // The pinned row always counts as visible. Otherwise only a "visible" value of
                // true turns the row on, and a missing or null value leaves it off.
                val on = pinned || bool(cat, "visible") == true
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        cat.str("category_name").orEmpty(), modifier = Modifier.weight(1f),
                        color = if (on) Color.White else OpusColors.textMuted, fontSize = 13.sp,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis
                    )
                    if (pinned) Text(
                        str(60), color = OpusColors.textMuted, fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(OpusColors.surface)
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    )
                    cat.int("count")?.let {
                        Text(it.toString(), color = OpusColors.textMuted, fontSize = 11.sp)
                    }
                    // Up is disabled for rows 0 and 1, so nothing can move into the pinned slot.
                    Arrow(Icons.Filled.KeyboardArrowUp, enabled = idx > 1,
                        onClick = remember(list, idx) {
                            {
                                // Removing first shifts nothing before idx, so inserting at idx -
                                // 1 swaps this row with the one above it.
                                list.add(idx - 1, list.removeAt(idx))
                                dirty.value = true
                            }
                        })
                    // Down is enabled only from row 1 to the second-to-last row, so the pinned row
                    // never moves and the last row cannot go past the end.
                    Arrow(Icons.Filled.KeyboardArrowDown, enabled = idx in 1 until list.lastIndex,
                        onClick = remember(list, idx) {
                            {
                                // After removeAt(idx), the old next row sits at idx, so inserting
                                // at idx + 1 puts this row after it. For example, with rows [P, A,
                                // B], moving A from 1 gives [P, B, A].
                                list.add(idx + 1, list.removeAt(idx))
                                dirty.value = true
                            }
                        })
                    if (pinned) {
                        // The pinned category has no switch.
                        Spacer(Modifier.width(52.dp))
                    } else {
                        // The callback is keyed on cat, so after a toggle it copies the updated
                        // object. The + keeps every other key and replaces "visible".
                        Switch(
                            checked = on,
                            onCheckedChange = remember(list, idx, cat) {
                                { checked: Boolean ->
                                    list[idx] = JsonObject(cat + ("visible" to JsonPrimitive(checked)))
                                    dirty.value = true
                                }
                            },
                            colors = SwitchDefaults.colors(checkedTrackColor = OpusColors.magenta)
                        )
                    }
                }
    }
}
