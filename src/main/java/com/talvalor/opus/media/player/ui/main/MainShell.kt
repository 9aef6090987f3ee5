package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.talvalor.opus.media.player.stores.playback.LivePreviewPresentation
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.FullScreenRoute

val LocalPlayerEvents = staticCompositionLocalOf { PlayerEvents() }

/** Which video surface, if any, the app should be presenting right now. */
@Composable
fun currentPlayerMode(): PlayerMode? {
    val container = LocalContainer.current
    val nav by container.coordinator.state.collectAsState()
    val preview by container.previewPlayerManager.state.collectAsState()
    // The top of the full-screen path picks the route; when the path is empty, activeFullScreen is
    // used instead.
    val top = nav.fullScreenPath.lastOrNull()
    return when {
        // While the mini player is active, a full-screen live preview outranks any player route
        // still on the path.
        MiniPlayer.active && preview.isLivePreviewVisible &&
            preview.livePreviewPresentation == LivePreviewPresentation.FULLSCREEN -> PlayerMode.LIVE_PREVIEW
        top == FullScreenRoute.PLAYER || (top == null && nav.activeFullScreen == FullScreenDestination.Player) ->
            PlayerMode.ON_DEMAND
        top == FullScreenRoute.LIVE_PLAYER || (top == null && nav.activeFullScreen == FullScreenDestination.LivePlayer) ->
            PlayerMode.LIVE_ROUTE
        preview.isLivePreviewVisible &&
            preview.livePreviewPresentation == LivePreviewPresentation.FULLSCREEN -> PlayerMode.LIVE_PREVIEW
        else -> null
    }
}

@Composable
fun currentVideoPlacement(mode: PlayerMode?): VideoPlacement {
    val container = LocalContainer.current
    val nav by container.coordinator.state.collectAsState()
    val preview by container.previewPlayerManager.state.collectAsState()
    return when {
        // On-demand playback goes to the mini player instead of full screen while
        // MiniPlayer.active is set.
        mode == PlayerMode.ON_DEMAND && MiniPlayer.active -> VideoPlacement.MINI
        mode != null -> VideoPlacement.FULLSCREEN
        // Docked only on the Live TV tab with no full-screen destination open.
        preview.isLivePreviewVisible && nav.activeFullScreen == null &&
            nav.selectedTab == AppTab.LIVE_TV -> VideoPlacement.DOCKED
        else -> VideoPlacement.HIDDEN
    }
}
