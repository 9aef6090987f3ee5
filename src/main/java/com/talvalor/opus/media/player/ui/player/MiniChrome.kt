package com.talvalor.opus.media.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.main.MiniPlayer
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel
import kotlinx.coroutines.delay

/** How long the mini player's buttons stay up after the last pointer move. */
private const val MINI_CHROME_HIDE_MS = 2500L

/**
 * Controls of the floating mini player: play/pause in the middle, expand and close in the corner.
 * They show while the pointer moves over it.
 */
@Composable
fun MiniChrome(vm: OnDemandPlayerViewModel) {
    val chrome by vm.chrome.collectAsState()
    val lastMove = remember { mutableStateOf(System.currentTimeMillis()) }
    var visible by remember { mutableStateOf(true) }
    // Each move restarts the wait before the buttons hide again.
    LaunchedEffect(lastMove.value) {
        visible = true
        delay(MINI_CHROME_HIDE_MS)
        visible = false
    }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(lastMove) { awaitPointerEventScope { trackMiniChromeMoves(lastMove) } }
            // The overlay covers the video canvas, so it also takes the canvas's double click,
            // which leaves the mini player.
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { MiniPlayer.active = false }) },
    ) {
        if (chrome.lifecycle.isLoadingOverlayVisible) {
            Box(Modifier.align(Alignment.Center)) { Spinner(size = 32.dp) }
        }
        if (!visible) return@Box
        Box(Modifier.fillMaxSize().background(Color(0x66000000)))
        Box(Modifier.align(Alignment.Center)) {
            ChromeIconButton(if (chrome.isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause, str(R.string.play), vm::togglePlayback)
        }
        Row(
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Expanding only leaves the mini player; the host then draws the full chrome again.
            ChromeIconButton(Icons.Filled.OpenInFull, win("win_expand")) { MiniPlayer.active = false }
            ChromeIconButton(Icons.Filled.Close, win("win_close"), vm::closeAndGoBack)
        }
    }
}
