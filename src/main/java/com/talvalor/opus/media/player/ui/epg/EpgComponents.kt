package com.talvalor.opus.media.player.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.theme.OpusColors

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shared now/next guide UI: the overflow-proof time strip used on the channel
 * row, the now/next panel, and the reusable progress rail + label. Driven by the
 * [Epg] helper and refreshed off one global [EpgTicker].
 */

private const val PROGRESS_TRACK = 0x26FFFFFF

/** Guide grid scale: one minute of airtime is this many dp wide (a 30-minute slot is 120 dp). */
const val DP_PER_MINUTE = 4f

/**
 * Formatting and timing of programme listings. Times are epoch seconds, the unit the listings
 * carry.
 */
object Epg {
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    /** The programmes not yet over at [now] (the current one first), ordered by start. */
    fun upcoming(programs: List<EPGListing>, now: Long): List<EPGListing> =
        programs
            // A listing without a stop time counts as over once it has started.
            .filter { (it.stopTimestamp ?: it.startTimestamp ?: 0) > now }
            .sortedWith(StartTimestampComparator())

    fun title(listing: EPGListing): String = listing.decodedTitle?.trim().orEmpty()

    /** The description, Base64-decoded like the title; null when blank. */
    fun description(listing: EPGListing): String? {
        val raw = listing.epgDescription?.takeIf { it.isNotBlank() } ?: return null
        val decoded = try {
            Base64.Default.decode(raw).decodeToString().ifEmpty { raw }
        } catch (ignored: IllegalArgumentException) {
            raw
        }
        return decoded.trim().takeIf { it.isNotEmpty() }
    }

    /** Share of the programme already aired at [now], in 0..1; 0 without both times. */
    fun progress(listing: EPGListing, now: Long): Float {
        val start = listing.startTimestamp ?: return 0f
        val stop = listing.stopTimestamp ?: return 0f
        if (stop <= start) return 0f
        return ((now - start).toFloat() / (stop - start)).coerceIn(0f, 1f)
    }

    /** Whole minutes left at [now], rounded up; null when the stop time is unknown or passed. */
    fun minutesLeft(listing: EPGListing, now: Long): Int? {
        val stop = listing.stopTimestamp ?: return null
        return ((stop - now + 59) / 60).toInt().takeIf { it > 0 }
    }

    fun timeRange(listing: EPGListing): String =
        "${time(listing.startTimestamp ?: 0)} – ${time(listing.stopTimestamp ?: 0)}"

    /** Local wall-clock time of [epochSeconds], e.g. "20:15". */
    fun time(epochSeconds: Number): String =
        clock.format(Instant.ofEpochSecond(epochSeconds.toLong()).atZone(ZoneId.systemDefault()))
}

/**
 * One app-wide minute clock for the guide pieces: [tick] is bumped on every minute boundary while
 * started, so every now/next line refetches on the same beat instead of each keeping a timer.
 */
object EpgTicker {
    private val _tick = MutableStateFlow(0L)
    val tick: StateFlow<Long> = _tick.asStateFlow()

    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // A second start while running keeps the running clock.
        if (job?.isActive == true) return
        job = scope.launch {
            while (true) {
                delay(60_000 - System.currentTimeMillis() % 60_000)
                _tick.value += 1
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

/**
 * Loads a channel's (current, next) programs and keeps the last result until the
 * key (streamId) changes. Refetches on every [EpgTicker] tick after a short delay;
 * on failure the previous value is kept.
 */
@Composable
fun rememberChannelPrograms(channel: Channel?): List<EPGListing> {
    val container = LocalContainer.current
    val streamId = channel?.streamId
    // Each tick is a key of produceState below, so a tick restarts the fetch for the same channel.
    val tick by EpgTicker.tick.collectAsState()
    // Keyed by streamId, so switching channel starts again from an empty list rather than the old
    // channel's programmes.
    var last by remember(streamId) { mutableStateOf<List<EPGListing>>(emptyList()) }
    return produceState(last, streamId, tick) {
        // A null or blank id never hits the service and yields an empty list.
        if (streamId.isNullOrBlank()) { value = emptyList(); return@produceState }
        // Debounce: if the key or tick changes within 200 ms, the producer is cancelled before
        // fetching, so quickly passing channels don't each trigger a request.
        delay(200)
        value = try {
            container.liveMetadata.currentAndNextPrograms(streamId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure keeps the value already shown, so a flaky fetch never blanks the
            // guide.
            value
        }
        last = value
    }.value
}

/**
 * A minute-granularity "now" epoch-seconds that ticks while composed, so "NOW" /
 * "ends in …" / progress advance without the data refetching. Cheap: one coroutine.
 */
@Composable
fun rememberMinuteTick(): Long {
    // Epoch seconds, the same unit the Epg helpers compare programme times against.
    var now by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) {
        while (true) {
            // Sampling every 30 s means a minute boundary shows up at most 30 s late.
            delay(30_000)
            now = System.currentTimeMillis() / 1000
        }
    }
    return now
}

/** 3 dp magenta progress rail over a translucent track — program elapse indicator. */
@Composable
fun ProgramProgress(fraction: Float, modifier: Modifier = Modifier, track: Color = Color(PROGRESS_TRACK)) {
    Box(
        modifier = modifier.height(3.dp).clip(RoundedCornerShape(2.dp)).background(track),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill is a share of the track width, so fraction is expected in 0..1 (0.25 on a 200
        // dp track gives 50 dp).
        Box(modifier = Modifier.fillMaxWidth(fraction).height(3.dp).background(OpusColors.magenta))
    }
}

/**
 * Compact "now" line under a channel in the rail: ONE line, ellipsized so a long
 * programme title never wraps/overflows the row. Hidden when there's no
 * current programme.
 */
@Composable
fun ChannelNowLine(channel: Channel, modifier: Modifier = Modifier) {
    val programs = rememberChannelPrograms(channel)
    val now = rememberMinuteTick()
    // With no programme airing, nothing is composed at all.
    val current = Epg.upcoming(programs, now)
        .firstOrNull { it.isCurrent } ?: return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = Epg.title(current),
            color = OpusColors.textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Rail spans 60% of the line so it reads as an accent, not a divider.
        ProgramProgress(Epg.progress(current, now), Modifier.fillMaxWidth(0.6f))
    }
}

/**
 * The now/next "what's on" panel: the current programme with a progress bar and
 * minutes left, up to two upcoming programmes, and an optional "Open TV guide".
 * An empty guide degrades to a quiet one-liner, never an error.
 */
@Composable
fun NowNextPanel(
    channel: Channel,
    modifier: Modifier = Modifier,
    onOpenGuide: (() -> Unit)? = null,
) {
    val programs = rememberChannelPrograms(channel)
    val now = rememberMinuteTick()
    val slot = Epg.upcoming(programs, now)
    // Nothing current or upcoming: a single muted line replaces the whole panel.
    if (slot.isEmpty()) {
        Text(
            text = str(R.string.no_program_information),
            modifier = modifier,
            color = OpusColors.textMuted,
            fontSize = 12.sp,
        )
        return
    }
    // May be null when every entry is still upcoming; then only the next rows render.
    val current = slot.firstOrNull { it.isCurrent }
    // Upcoming rows exclude the current entry and are capped at two.
    val next = slot.filter { it != current }.take(2)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // NOW block
        if (current != null) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(win("win_now"), OpusColors.magenta)
                    Text(Epg.timeRange(current), color = OpusColors.textSecondary, fontSize = 12.sp)
                    // Null means no minutes-left label is shown.
                    Epg.minutesLeft(current, now)?.let {
                        Text(str(R.string.lld_min_left, it), color = OpusColors.textMuted, fontSize = 12.sp)
                    }
                }
                Text(
                    Epg.title(current),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                ProgramProgress(Epg.progress(current, now), Modifier.fillMaxWidth())
                Epg.description(current)?.let {
                    Text(
                        it, color = OpusColors.textMuted, fontSize = 12.sp,
                        lineHeight = 17.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // NEXT block(s)
        next.forEach { p ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A missing start time is passed as 0.
                Text(
                    text = Epg.time(p.startTimestamp ?: 0),
                    color = OpusColors.textMuted, fontSize = 12.sp,
                )
                Text(Epg.title(p), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The guide link only appears when a handler is supplied.
        if (onOpenGuide != null) {
            Text(
                text = win("win_open_tv_guide"),
                color = OpusColors.magentaSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).pressable(onClick = onOpenGuide),
            )
        }
    }
}

/** Tiny label chip (e.g. NOW) on a colored background. */
@Composable
fun Label(text: String, color: Color, size: TextUnit = 10.sp) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White, fontSize = size, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
    )
}
