/*
 * Calls the view model's onDisappear when the owning disposable effect is disposed.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.runtime.DisposableEffectResult

class LiveTvDisposeEffect(
    private val viewModel: BrowseViewModel,
) : DisposableEffectResult {
    override fun dispose() = viewModel.onDisappear()
}
