/*
 * Exposes the view model's favorite toggle as a no-argument callback.
 */
package com.talvalor.opus.media.player.ui.detail

internal class ToggleFavoriteAction(private val viewModel: PreviewDetailViewModel) : () -> Unit {
    override fun invoke() { viewModel.toggleFavorite() }
}
