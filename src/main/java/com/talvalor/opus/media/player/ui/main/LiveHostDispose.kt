/*
 * Cleanup for a live playback host leaving composition: it resets the shared player callbacks to
 * empty objects, notifies the view model, then exits window fullscreen.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.DisposableEffectResult
import com.talvalor.opus.media.player.ui.player.live.LivePlaybackViewModel
import java.awt.Window

/**
 * Resets the shared player's events and leaves fullscreen
 * when the LiveHost disappears.
 */
internal class LiveHostDispose(
    private val events: PlayerEvents,
    private val viewModel: LivePlaybackViewModel,
    private val owner: Window,
) : DisposableEffectResult {
    override fun dispose() {
        // Later activity and double-click events reach these no-ops instead of stale handlers.
        events.onActivity = LiveOnActivity
        events.onDoubleClick = LiveOnDoubleClick
        viewModel.onDisappear()
        WindowFullscreen.exit(owner)
    }
}
