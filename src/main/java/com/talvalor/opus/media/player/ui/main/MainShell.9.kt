package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.components.NotificationToast
import com.talvalor.opus.media.player.ui.player.LiveChrome
import com.talvalor.opus.media.player.ui.player.OnDemandChrome
import com.talvalor.opus.media.player.ui.player.live.LivePlaybackViewModel
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This excerpt holds part of the main shell's private helpers: the on-demand and live
// content hosts, the live channel picker and effect, and the sidebar state readers.
// It uses this member, declared in another part of the class:
//   private fun OnDemandHostPopup(popup: State<UIManager.PopupState>): UIManager.PopupState
@Composable
private fun OnDemandHostContent(
    vm: OnDemandPlayerViewModel,
    toggleFullscreen: () -> Unit,
    owner: Window?,
    popup: State<UIManager.PopupState>,
) {
    Box(Modifier.fillMaxSize()) {
        // Read on each composition and passed straight on, so the chrome follows the current
        // fullscreen mode.
        val isFullscreen = WindowFullscreen.isActive()
        // Keyed on owner so the lambda stays the same across recompositions but still targets the
        // current window; leaving fullscreen here also turns the mini player back on.
        val exitFullscreen = remember(owner) {
            {
                WindowFullscreen.exit(owner)
                MiniPlayer.setActive(true)
            }
        }
        OnDemandChrome(vm, isFullscreen, toggleFullscreen = toggleFullscreen, exitFullscreen = exitFullscreen)
        NotificationToast(
            state = OnDemandHostPopup(popup),
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 24.dp, end = 24.dp),
        )
    }
}

private fun LiveHostViewModel(container: AppContainer): LivePlaybackViewModel = container.newLivePlayback()

private fun LiveHostPopup(popup: State<UIManager.PopupState>): UIManager.PopupState = popup.value

// Starts the live view model and routes double clicks to fullscreen while the host is shown.
private fun DisposableEffectScope.LiveHostEffect(
    vm: LivePlaybackViewModel,
    events: PlayerEvents,
    toggleFullscreen: () -> Unit,
    owner: Window?,
): DisposableEffectResult {
    // Runs each time the effect starts and is paired with onDisappear in onDispose, so appear and
    // disappear calls stay balanced.
    vm.onAppear()
    events.onDoubleClick = toggleFullscreen
    // Clear the double-click route before stopping the view model, so a double click during
    // teardown is no longer routed; then leave fullscreen so the window is not left in it once the
    // live host goes away.
    return onDispose {
        events.onDoubleClick = null
        vm.onDisappear()
        WindowFullscreen.exit(owner)
    }
}

@Composable
private fun LiveHostContent(
    vm: LivePlaybackViewModel,
    container: AppContainer,
    onBack: () -> Unit,
    toggleFullscreen: () -> Unit,
    playInSlot: Boolean,
    shellScope: CoroutineScope,
    popup: State<UIManager.PopupState>,
) {
    Box(Modifier.fillMaxSize()) {
        val isFullscreen = WindowFullscreen.isActive()
        // A picked channel plays in the live slot when routed here, otherwise it is promoted
        // to the live preview.
        val onPick: (Channel) -> Unit = remember(playInSlot, shellScope, container) {
            { chosen: Channel ->
                if (playInSlot) shellScope.launch { livePickedPlayback(container, chosen) }
                else container.previewPlayerManager.promoteLivePreview(chosen, PreviewSlot.LIVE)
            }
        }
        LiveChrome(
            vm = vm,
            playerManager = container.playerManager,
            onBack = onBack,
            isFullscreen = isFullscreen,
            toggleFullscreen = toggleFullscreen,
            onPickChannel = onPick,
        )
        // Reading popup.value during composition subscribes this host, so the toast recomposes
        // when the popup state changes.
        val popupState = LiveHostPopup(popup)
        NotificationToast(
            state = popupState,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 24.dp, end = 24.dp),
        )
    }
}

/**
 * Both readers take .value in the caller's composition, so the sidebar recomposes when auth or
 * playlist state changes.
 */
private fun SidebarAuthState(authState: State<AuthManager.State>): AuthManager.State = authState.value
private fun SidebarPlaylistsState(playlists: State<PlaylistManager.State>): PlaylistManager.State = playlists.value
