/*
 * Click callback that selects the captured item in the view model each time it is invoked.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal class SeeAllSelectAction(
    private val viewModel: HomeViewModel,
    private val item: HomeItemConvertible,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectItem(item)
    }
}
