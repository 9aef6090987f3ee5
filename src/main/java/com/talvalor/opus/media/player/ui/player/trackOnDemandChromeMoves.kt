/*
 * Reacts to each pointer move by showing the on-demand controls when they are hidden, or by
 * bumping the view model's activity otherwise, until the pointer-input coroutine is cancelled.
 */
package com.talvalor.opus.media.player.ui.player

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel

internal suspend fun AwaitPointerEventScope.trackOnDemandChromeMoves(viewModel: OnDemandPlayerViewModel) {
    while (true) {
        val event = awaitPointerEvent()
        // Presses, releases and other non-move events leave the chrome untouched.
        if (event.type != PointerEventType.Move) continue
        val chrome = viewModel.chrome.value
        if (chrome.interaction is InteractionState.Hidden) viewModel.showControls()
        else viewModel.bumpActivity()
    }
}
