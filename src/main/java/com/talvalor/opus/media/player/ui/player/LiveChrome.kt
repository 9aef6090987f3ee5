package com.talvalor.opus.media.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.ui.components.RemoteImage
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.initials
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.epg.Epg
import com.talvalor.opus.media.player.ui.epg.Label
import com.talvalor.opus.media.player.ui.epg.ProgramProgress
import com.talvalor.opus.media.player.ui.epg.rememberMinuteTick
import com.talvalor.opus.media.player.ui.player.live.LivePlaybackViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors
import kotlinx.coroutines.delay

/** How long the live controls and the channel strip stay up after the last activity. */
private const val LIVE_CHROME_HIDE_MS = 5000L

/**
 * Controls drawn over a live channel: back, aspect and full screen on top, the live info card and
 * the channel strip below. A pointer move or any strip activity brings them up; zapping shows only
 * the info card, for as long as the player keeps its live info state.
 */
@Composable
fun LiveChrome(
    vm: LivePlaybackViewModel,
    playerManager: PlayerManager,
    onBack: () -> Unit,
    isFullscreen: Boolean,
    toggleFullscreen: () -> Unit,
    onPickChannel: (Channel) -> Unit,
) {
    // Collected so a zap, the live info state and the lifecycle all recompose this chrome.
    val player by playerManager.state.collectAsState()
    val state by vm.state.collectAsState()
    val selectedLive = player.selectedLive
    val showsInfo = player.interactionState is InteractionState.LiveInfo

    LaunchedEffect(selectedLive?.id) { vm.onChannelChanged() }

    val lastMove = remember { mutableStateOf(System.currentTimeMillis()) }
    var visible by remember { mutableStateOf(true) }
    LaunchedEffect(lastMove.value) {
        visible = true
        delay(LIVE_CHROME_HIDE_MS)
        visible = false
    }
    val onActivity = remember(lastMove) { { lastMove.value = System.currentTimeMillis() } }

    // The overlay window covers the video canvas, so it takes over the canvas's mouse duties: a
    // click counts as activity, a double click toggles full screen.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(lastMove) { awaitPointerEventScope { trackLiveChromeMoves(lastMove) } }
            .pointerInput(toggleFullscreen) {
                detectTapGestures(onDoubleTap = { toggleFullscreen() }, onTap = { onActivity() })
            },
    ) {
        if (player.playbackLifecycleState.isLoadingOverlayVisible) {
            Box(Modifier.align(Alignment.Center)) { Spinner(size = 48.dp) }
        }
        (player.playbackLifecycleState as? PlaybackLifecycleState.Failed)?.let {
            Text(
                it.failure.message, color = OpusColors.textSecondary, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center).clip(RoundedCornerShape(10.dp))
                    .background(Color(0xE6141219)).padding(horizontal = 18.dp, vertical = 12.dp),
            )
        }
        if (visible) {
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                    .padding(horizontal = 28.dp, vertical = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChromeIconButton(Icons.AutoMirrored.Filled.ArrowBack, win("win_back"), onBack)
                Spacer(Modifier.weight(1f))
                AspectButton(onActivity)
                ChromeIconButton(if (isFullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, null, toggleFullscreen)
            }
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (selectedLive != null && (visible || showsInfo)) {
                LiveInfoCard(vm, selectedLive, state.currentProgram)
            }
            if (visible) {
                ChannelStrip(selectedLive, onPickChannel, onActivity)
            }
        }
    }
}

@Composable
private fun LiveInfoCard(vm: LivePlaybackViewModel, channel: Channel, program: EPGListing?) {
    val now = rememberMinuteTick()
    Row(
        Modifier
            .width(520.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xE6141219))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(
            channel.streamIcon,
            Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
            ContentScale.Fit,
            initials(channel.name),
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                vm.channelNumber(channel)?.let {
                    Text("$it", color = OpusColors.magentaSoft, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    channel.name ?: "", fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            val category = vm.categoryName(channel)
            if (category.isNotEmpty()) {
                Text(category, color = OpusColors.textMuted, fontSize = 12.sp, maxLines = 1)
            }
            if (program == null) {
                Text(str(R.string.no_program_information), color = OpusColors.textMuted, fontSize = 12.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label(win("win_now"), OpusColors.magenta)
                    Text(Epg.timeRange(program), color = OpusColors.textSecondary, fontSize = 12.sp)
                }
                Text(
                    Epg.title(program), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                ProgramProgress(Epg.progress(program, now), Modifier.fillMaxWidth())
            }
        }
    }
}
