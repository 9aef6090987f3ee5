/*
 * Player overlay controls for aspect ratio, subtitle delay and a live TV channel strip, each
 * changing the current VlcEngine when one is present. AspectButton writes the chosen mode to
 * DesktopPrefs and to the engine, and its check mark follows the collected prefs state.
 * SubtitleDelayRow keeps its own delay value, clamps it and pushes each change to the engine.
 * ChannelStrip reads live categories from the container's category manager and picks the one
 * matching the playing channel. It then loads that category's channels from the content API and
 * scrolls so the playing channel is in view.
 */
package com.talvalor.opus.media.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.services.player.VlcEngine
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.theme.OpusColors
import java.util.concurrent.CancellationException

// Player aspect button: the chosen mode is persisted and applied
// to the active media.
private val ASPECT_MODES = listOf("auto", "fill", "stretch", "16:9", "4:3", "21:9", "2:1", "1:1")

@Composable
fun AspectButton(onActivity: () -> Unit) {
    // Menu visibility is local. It opens on a press and closes on dismiss or after a pick.
    var open by remember { mutableStateOf(false) }
    // Collected as state so the check mark follows the saved value, including edits made anywhere
    // else through DesktopPrefs.
    val prefs by DesktopPrefs.state.collectAsState()
    Box {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0x24FFFFFF)).pressable(onClick = { open = true; onActivity() }),
            contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.AspectRatio, contentDescription = win("win_aspect_ratio"),
                modifier = Modifier.size(22.dp), tint = Color.White)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(win("win_aspect_ratio"), color = OpusColors.textMuted, fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
            // Each pick closes the menu, saves the mode and then applies it to the engine. With no
            // current engine, the mode is only saved.
            ASPECT_MODES.forEach { mode ->
                DropdownMenuItem(text = { Text(aspectLabel(mode)) },
                    onClick = {
                        open = false
                        DesktopPrefs.edit { it.copy(aspectRatio = mode) }
                        VlcEngine.current?.setAspect(mode)
                        onActivity()
                    },
                    leadingIcon = {
                        if (prefs.aspectRatio == mode) {
                            Icon(Icons.Filled.Check, contentDescription = null,
                                tint = OpusColors.magentaSoft)
                        } else {
                            // An empty box the size of the check icon keeps labels aligned between
                            // the checked row and the others.
                            Box(Modifier.size(24.dp))
                        }
                    })
            }
        }
    }
}

// Named modes are translated; ratios are shown as they are.
@Composable
private fun aspectLabel(mode: String): String = when (mode) {
    "auto" -> win("win_aspect_auto")
    "fill" -> win("win_aspect_fill")
    "stretch" -> win("win_aspect_stretch")
    else -> mode
}

// Subtitle delay adjustment (±10 s) applied to the active media.
// ±250 ms buttons; tapping the value resets it to 0.
@Composable
fun SubtitleDelayRow() {
    // Read from the engine only when this row first enters composition, and 0 when no engine
    // exists. Later changes made outside this row are not picked up.
    var delay by remember { mutableStateOf(VlcEngine.current?.subtitleDelayMs ?: 0L) }
    fun setDelay(ms: Long) {
        // The value is clamped before it is sent to the engine. For example, 9 900 ms plus 250
        // gives 10 150, which is stored and sent as 10 000.
        delay = ms.coerceIn(-10_000, 10_000)
        VlcEngine.current?.setSubtitleDelay(delay)
    }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(win("win_subtitle_delay"), color = OpusColors.textMuted, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 10.dp))
        Row(Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            DelayButton("−") { setDelay(delay - 250) }
            // Shown in seconds with a sign and two decimals, so -1 250 ms reads "-1.25 s" and 0
            // reads "+0.00 s". Pressing the value sets it to 0.
            Text("${"%+.2f".format(delay / 1000.0)} s", fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.width(70.dp).clip(RoundedCornerShape(6.dp))
                    .pressable(onClick = { setDelay(0) }).padding(vertical = 4.dp))
            DelayButton("+") { setDelay(delay + 250) }
        }
    }
}

/**
 * A small square button that shows one text label and passes presses straight to onClick.
 */
@Composable
private fun DelayButton(label: String, onClick: () -> Unit) {
    Box(Modifier.size(30.dp).clip(RoundedCornerShape(7.dp))
        .background(Color(0x24FFFFFF)).pressable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

// Double strip for live TV: categories on top (selection highlighted) and the
// category's channels below.
// Uses the app's local container for the API, the category list and the state.
@Composable
fun ChannelStrip(playing: Channel?, onPick: (Channel) -> Unit, onActivity: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalContainer.current
    val state by container.categoryManager.state.collectAsState()
    val categories = state.lives
    // Recomputed whenever the category list or the playing channel's category changes. The match
    // checks both categoryId and id, falls back to the first category, and is null only when the
    // list is empty.
    var selected by remember(categories, playing?.categoryId) {
        mutableStateOf(categories.firstOrNull {
            playing?.categoryId != null &&
                (it.categoryId == playing.categoryId || it.id == playing.categoryId)
        } ?: categories.firstOrNull())
    }
    // Channels of the selected category only.
    val channels by produceState<List<Channel>?>(null, selected?.objectId) {
        // With no selection, the result is an empty list rather than null.
        val catId = selected?.objectId ?: run { value = emptyList(); return@produceState }
        // Set to null first so the previous category's channels are cleared while the new request
        // runs.
        value = null
        value = try {
            // Asks for page 1 with up to 200 live channels. Cancellation is rethrown so
            // produceState can stop a request whose key has changed, and any other failure gives
            // an empty list.
            container.contentApi.pullChannels(catId, StreamType.LIVE.apiKey, 1, 200).data?.channels.orEmpty()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { emptyList() }
    }
    val listState = rememberLazyListState()
    LaunchedEffect(channels) {
        // Places the playing channel third from the left. At index 5 it scrolls to item 3, and at
        // index 1 it scrolls to 0. Index 0 and a missing channel (-1) cause no scroll.
        val idx = channels?.indexOfFirst { it.id == playing?.id } ?: -1
        if (idx > 0) listState.scrollToItem((idx - 2).coerceAtLeast(0))
    }

    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color(0xE6141219)).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The top row shows categories and the bottom row shows the channels of the selected one.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(horizontal = 14.dp)) {
            // Defensive dedupe by category id.
            val cats = categories.distinctBy { it.id }
            // Keys come from the deduped list, so each key is unique within the row.
            items(cats, key = { it.id }) { cat ->
                // Keyed like the selection state above, so the handlers write to the current one.
                val onFocused = remember(cat.id, onActivity, categories, playing?.categoryId) {
                    {
                        // Focusing a category updates the channel strip.
                        if (selected?.id != cat.id) selected = cat
                        // Activity is reported on every focus, even when the selection does not
                        // change.
                        onActivity()
                    }
                }
                val onPicked = remember(cat.id, onActivity, categories, playing?.categoryId) {
                    {
                        selected = cat
                        onActivity()
                    }
                }
                // The highlight compares objectId, while the focus handler compares id.
                CategoryCard(cat, selected?.objectId == cat.objectId,
                    onFocused = onFocused, onClick = onPicked)
            }
        }
        // Shares listState with the LaunchedEffect above, which is what lets it scroll this row.
        LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(horizontal = 14.dp)) {
            // Dedupe by id: a repeated key makes LazyRow fail.
            val shown = (channels ?: emptyList()).distinctBy { it.id }
            items(shown, key = { it.id }) { ch ->
                val onFocused = remember(ch.id, onActivity, playing?.id) {
                    {
                        // Focusing a different channel starts it right away. Focusing the channel
                        // already playing only reports activity.
                        if (ch.id != playing?.id) {
                            // The channel is handed on as a copy whose streamType is set to the
                            // live raw value.
                            onPick(ch.copy(streamType = StreamType.LIVE.rawValue))
                        }
                        onActivity()
                    }
                }
                // A pick always hands the channel on as a live stream.
                val playNow = remember(ch.id, onActivity) {
                    ChannelStripPickAction(onPick, ch, onActivity)
                }
                // The highlight marks the playing channel, not the focused one.
                ChannelCard(ch, selected = ch.id == playing?.id, width = 200,
                    onFocused = onFocused, onClick = playNow)
            }
        }
    }
}
