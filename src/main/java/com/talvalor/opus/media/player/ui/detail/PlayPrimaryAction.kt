/*
 * Exposes the view model's primary play action as a no-argument callback.
 */
package com.talvalor.opus.media.player.ui.detail

internal class PlayPrimaryAction(private val viewModel: PreviewDetailViewModel) : () -> Unit {
    override fun invoke() { viewModel.playPrimaryAction() }
}
