/*
 * Forwards a chosen home item to the view model's selectItem as a reusable function object.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal class HomeSelectFunction(
    private val viewModel: HomeViewModel,
) : (HomeItemConvertible) -> Unit {
    override fun invoke(item: HomeItemConvertible) {
        viewModel.selectItem(item)
    }
}
