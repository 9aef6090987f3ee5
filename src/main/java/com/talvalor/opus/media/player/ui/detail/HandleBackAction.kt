/*
 * Wraps the view model's back handling as a no-argument callback.
 */
package com.talvalor.opus.media.player.ui.detail

internal class HandleBackAction(private val viewModel: PreviewDetailViewModel) : () -> Unit {
    override fun invoke() { viewModel.handleBack() }
}
