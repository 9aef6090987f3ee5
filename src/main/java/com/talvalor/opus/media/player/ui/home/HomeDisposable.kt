/*
 * Effect result whose dispose() calls onDisappear() on the home view model.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class HomeDisposable(
    private val viewModel: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onDisappear()
    }
}
