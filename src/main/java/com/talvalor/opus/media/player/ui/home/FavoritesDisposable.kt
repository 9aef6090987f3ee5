/*
 * Compose effect result whose dispose() calls onDisappear() on the favorites view model when the
 * effect ends.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.talvalor.opus.media.player.ui.favorites.FavoritesViewModel

internal class FavoritesDisposable(
    private val viewModel: FavoritesViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onDisappear()
    }
}
