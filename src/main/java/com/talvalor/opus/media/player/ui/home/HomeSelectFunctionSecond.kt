package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

/**
 * Behaves like HomeSelectFunction and also forwards to selectItem.
 */
internal class HomeSelectFunctionSecond(
    private val viewModel: HomeViewModel,
) : (HomeItemConvertible) -> Unit {
    override fun invoke(item: HomeItemConvertible) {
        viewModel.selectItem(item)
    }
}
