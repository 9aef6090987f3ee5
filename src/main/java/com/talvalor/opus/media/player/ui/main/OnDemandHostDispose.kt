package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.DisposableEffectResult
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel
import java.awt.Window

internal class OnDemandHostDispose(
    private val events: PlayerEvents,
    private val viewModel: OnDemandPlayerViewModel,
    private val owner: Window,
    private val coordinator: NavigationCoordinator,
) : DisposableEffectResult {
    override fun dispose() {
        // The handlers become no-ops before cleanup, so the shared player no longer reaches this
        // host.
        events.onActivity = OnDemandOnActivity
        events.onDoubleClick = OnDemandOnDoubleClick

        // Checks whether the current session is live before cleaning up the ViewModel.
        val session = viewModel.playerManager.playbackSession
        val movingToLive = session?.contentKind == PlaybackContentKind.LIVE

        // Order matters: the session kind must be read above, before this call.
        viewModel.cleanupIfNeeded()
        WindowFullscreen.exit(owner)

        // With the floating thumbnail active and a live session, we close the
        // fullscreen Player.
        if (MiniPlayer.active && movingToLive && coordinator.activeFullScreen == FullScreenDestination.Player) {
            coordinator.dismissFullScreen()
        }
        // Cleared in every case, including when the fullscreen Player stays open.
        MiniPlayer.active = false
    }
}
