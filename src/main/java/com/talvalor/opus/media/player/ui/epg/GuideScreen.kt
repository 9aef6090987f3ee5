/*
 * Draws the programme guide: day chips and scroll buttons, a time header, and a lazy column of
 * channel rows. Each row fetches its own listings and places them on a horizontal axis scaled by
 * minutes since local midnight. One ScrollState, timeline, is attached to the header and to every
 * row's programme area, so scrolling one moves all of them. The selected day, held as an offset
 * from today, sets dayStart and dayEnd in epoch seconds, and the rows filter and clip programmes
 * to that window. Clicking a programme stores it with its channel in detail, which opens a dialog
 * to watch the channel or close.
 */
package com.talvalor.opus.media.player.ui.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.RemoteImage
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.initials
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.theme.OpusColors

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Width of the channel cell in every row and of the blank spacer in the header, which keeps the
 * time axis aligned above the rows.
 */
private val CHANNEL_CELL_WIDTH = 200.dp
/**
 * Spacing of the header labels: one label per 30 minutes, so 48 labels on a 24-hour day.
 */
private const val SLOT_MINUTES = 30

/**
 * The guide tab: one row per live channel with its programmes laid out on a shared time axis.
 * The header and every row scroll together through one [ScrollState].
 */
@Composable
fun GuideScreen() {
    val container = LocalContainer.current
    val categories by container.categoryManager.state.collectAsState()
    val channels = categories.liveChannels
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val timeline = rememberScrollState()
    // -1 yesterday, 0 today, 1 tomorrow.
    val dayOffset = remember { mutableStateOf(0) }
    val detail = remember { mutableStateOf<Pair<Channel, EPGListing>?>(null) }
    // Compared below with epoch-second bounds to place the now line and to mark the current
    // programme; a change rebuilds the row content.
    val now = rememberMinuteTick()
    val zone = ZoneId.systemDefault()
    // Recomputed on every composition from the system date and the selected offset.
    val day = LocalDate.now().plusDays(dayOffset.value.toLong())
    // Epoch seconds of local midnight, so a DST day is 23 or 25 hours long.
    val dayStart = day.atStartOfDay(zone).toEpochSecond()
    val dayEnd = day.plusDays(1).atStartOfDay(zone).toEpochSecond()

    // The guide has no view model: it shows the live channels the store holds, loading the
    // selected category's when the Live TV tab has not been opened yet.
    LaunchedEffect(Unit) {
        // Fetched only when the store is empty. A CancellationException is rethrown so that
        // leaving the screen cancels cleanly. Any other failure is dropped, which leaves the
        // spinner showing.
        if (container.categoryManager.liveChannels.isEmpty()) {
            runCatching { container.categoryManager.getChannelsByType(StreamType.LIVE) }
                .onFailure { if (it is CancellationException) throw it }
        }
    }
    // Today opens at now, other days at midnight.
    LaunchedEffect(dayOffset.value) {
        // Keyed on the offset, so it reruns on every day change and cancels a scroll still running
        // for the previous day.
        if (dayOffset.value == 0) scrollToNow(dayStart, timeline, density) else timeline.scrollTo(0)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(start = 28.dp, top = 28.dp, end = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                str(R.string.program_guide),
                modifier = Modifier.weight(1f),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // Each chip sets the offset. This changes day, dayStart and dayEnd and restarts the
            // scroll effect above.
            DayChip(str(R.string.yesterday), dayOffset.value == -1) { dayOffset.value = -1 }
            DayChip(str(R.string.today), dayOffset.value == 0) { dayOffset.value = 0 }
            DayChip(str(R.string.tomorrow), dayOffset.value == 1) { dayOffset.value = 1 }
            // Scrolls the shared timeline back by two hours. The scroll runs in the screen's
            // coroutine scope because it suspends.
            OpusButton(
                "−2h",
                onClick = { scope.launch { scrollToHour(timeline, density, -2) } },
                style = ButtonStyle.SECONDARY,
                height = 34.dp,
            )
            // Setting the offset to 0 when it is already 0 does not change the state, so the
            // effect above would not rerun; that is why this case scrolls explicitly.
            OpusButton(
                win("win_now_button"),
                onClick = {
                    // On another day the switch to today scrolls to now by itself.
                    if (dayOffset.value == 0) scope.launch { scrollToNow(dayStart, timeline, density) }
                    dayOffset.value = 0
                },
                style = ButtonStyle.SECONDARY,
                height = 34.dp,
            )
            OpusButton(
                "+2h",
                onClick = { scope.launch { scrollToHour(timeline, density, 2) } },
                style = ButtonStyle.SECONDARY,
                height = 34.dp,
            )
        }
        // Drawn even while the channels load, so the time axis shows alongside the spinner.
        TimeHeader(dayStart, dayEnd, timeline)
        if (channels.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Spinner(size = 48.dp)
            }
        } else {
            // Rebuilt when the channels, the day bounds, the minute tick or the scope change.
            // dayOffset and detail are passed as state holders, so they need no key.
            val content = remember(channels, dayStart, dayEnd, now, timeline, scope, container) {
                GuideItemContent(channels, dayStart, dayEnd, now, timeline, scope, container, dayOffset, detail)
            }
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keyed by channel id per index; all rows share the null content type.
                items(
                    channels.size,
                    key = ItemKeyByIndex({ it.id }, channels),
                    contentType = ItemContentTypeByIndex(::NullContentType, channels),
                ) { content(this, it) }
            }
        }
    }

    // Destructures the stored pair. Dismissing the scrim or pressing the close button clears it,
    // which removes the dialog.
    detail.value?.let { (channel, listing) ->
        val play = remember(scope, container, channel) { PlayChannelAction(scope, container, channel) }
        DialogScrim(onDismiss = { detail.value = null }) {
            DialogCard(width = 480.dp) {
                Text(channel.name.orEmpty(), color = OpusColors.magentaSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(Epg.title(listing), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(Epg.timeRange(listing), color = OpusColors.textSecondary, fontSize = 13.sp)
                Epg.description(listing)?.let {
                    Text(it, color = OpusColors.textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Clears the dialog before playback starts.
                    OpusButton(
                        win("win_watch_channel"),
                        onClick = {
                            detail.value = null
                            play()
                        },
                        icon = Icons.Filled.PlayArrow,
                    )
                    OpusButton(win("win_close"), onClick = { detail.value = null }, style = ButtonStyle.SECONDARY)
                }
            }
        }
    }
}

@Composable
private fun DayChip(text: String, isSelected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) OpusColors.line else OpusColors.surface)
            .pressable(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (isSelected) Color.White else OpusColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
    )
}

/** Half-hour marks over the programme area, scrolled with the rows. */
@Composable
private fun TimeHeader(dayStart: Long, dayEnd: Long, timeline: ScrollState) {
    // Gives the header the same leading cell width and the same timeline scroll as the rows.
    Row(modifier = Modifier.fillMaxWidth()) {
        Box(Modifier.width(CHANNEL_CELL_WIDTH))
        Row(modifier = Modifier.weight(1f).horizontalScroll(timeline)) {
            // The slot count follows the day's length: 86400 seconds / 60 / 30 = 48 slots. A
            // 23-hour DST day gives 46 and a 25-hour day gives 50.
            val slots = ((dayEnd - dayStart) / 60 / SLOT_MINUTES).toInt()
            // Each label shows dayStart + slot × 1800 seconds and is exactly one slot wide at the
            // rows' minute scale, so labels line up with programme positions. For example, slot 3
            // marks 90 minutes after midnight.
            repeat(slots) { slot ->
                Text(
                    Epg.time(dayStart + slot * SLOT_MINUTES * 60L),
                    modifier = Modifier.width((DP_PER_MINUTE * SLOT_MINUTES).dp).padding(start = 6.dp),
                    color = OpusColors.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * One channel of the guide: its cell (click plays it), then its programmes of the day placed by
 * time × [DP_PER_MINUTE] (click opens the programme's detail), with a now line on today.
 */
@Composable
fun GuideRow(
    channel: Channel,
    dayStart: Long,
    dayEnd: Long,
    now: Long,
    isToday: Boolean,
    timeline: ScrollState,
    onClick: () -> Unit,
    onDetail: (EPGListing) -> Unit,
) {
    val container = LocalContainer.current
    // Fetched per streamId and fetched again when it changes. A channel with no streamId keeps the
    // empty list, so its row shows the no-information text.
    val programs by produceState(emptyList<EPGListing>(), channel.streamId) {
        val streamId = channel.streamId ?: return@produceState
        value = try {
            container.epgManager.guide(streamId)
        } catch (e: CancellationException) {
            // Rethrown so a row that leaves composition cancels its fetch instead of storing an
            // empty list.
            throw e
        } catch (e: Exception) {
            // A failed fetch leaves the row empty rather than breaking the guide.
            emptyList()
        }
    }
    Row(modifier = Modifier.fillMaxWidth().height(64.dp)) {
        Row(
            modifier = Modifier
                .width(CHANNEL_CELL_WIDTH)
                .fillMaxHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(OpusColors.surface)
                .pressable(onClick)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            RemoteImage(
                channel.streamIcon,
                Modifier.size(36.dp).clip(RoundedCornerShape(6.dp)),
                ContentScale.Fit,
                initials(channel.name),
            )
            Text(
                channel.name.orEmpty(),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Each row's programme area scrolls with the shared timeline, so its x offsets match the
        // header.
        Box(modifier = Modifier.weight(1f).fillMaxHeight().horizontalScroll(timeline)) {
            // Full-day width: the minutes in the day times DP_PER_MINUTE, so a 25-hour day is
            // wider than a 24-hour one.
            Box(
                modifier = Modifier
                    .width((DP_PER_MINUTE * ((dayEnd - dayStart) / 60f)).dp)
                    .fillMaxHeight(),
            ) {
                // Keeps the programmes that overlap [dayStart, dayEnd). A missing stop counts as 0
                // and drops the programme; a missing start counts as 0 and passes the start test.
                val dayPrograms = programs.filter {
                    (it.stopTimestamp ?: 0) > dayStart && (it.startTimestamp ?: 0) < dayEnd
                }
                // The message also shows while the fetch is still running, because the list starts
                // empty.
                if (dayPrograms.isEmpty()) {
                    Text(
                        str(R.string.no_program_information),
                        modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                        color = OpusColors.textMuted,
                        fontSize = 12.sp,
                    )
                }
                dayPrograms.forEach { program ->
                    // Programmes crossing midnight are cut at the day's edges.
                    val start = maxOf(program.startTimestamp?.toLong() ?: dayStart, dayStart)
                    // For example, a programme from 23:00 the day before to 01:30 gets start =
                    // dayStart and an end 90 minutes later. It is drawn at offset 0 with a width
                    // of 90 × DP_PER_MINUTE dp. Missing timestamps fall back to the day's edges.
                    val end = minOf(program.stopTimestamp?.toLong() ?: dayEnd, dayEnd)
                    // The range is half-open: at the exact stop time this programme is no longer
                    // current, and the one starting then is.
                    val isCurrent = isToday && now in start until end
                    // Each programme is placed by an absolute offset inside the day-wide box
                    // rather than laid out after the previous one, so gaps between programmes stay
                    // empty.
                    Column(
                        modifier = Modifier
                            .offset(x = (DP_PER_MINUTE * ((start - dayStart) / 60f)).dp)
                            .width((DP_PER_MINUTE * ((end - start) / 60f)).dp)
                            .fillMaxHeight()
                            .padding(start = 3.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isCurrent) OpusColors.surfaceRaised else OpusColors.surface)
                            .pressable { onDetail(program) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            Epg.title(program),
                            color = if (isCurrent) Color.White else OpusColors.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(Epg.timeRange(program), color = OpusColors.textMuted, fontSize = 11.sp, maxLines = 1)
                    }
                }
                // The now line is drawn only on today and only while now lies inside the day, at
                // the same minute scale as the programmes.
                if (isToday && now in dayStart until dayEnd) {
                    Box(
                        modifier = Modifier
                            .offset(x = (DP_PER_MINUTE * ((now - dayStart) / 60f)).dp)
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(OpusColors.magenta),
                    )
                }
            }
        }
    }
}
