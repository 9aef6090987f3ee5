/*
 * Function object that forwards a chosen favorites item to the view model's selectItem, so one
 * instance can be remembered per view model.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.ui.favorites.FavoritesViewModel

internal class FavoritesSelectFunction(
    private val viewModel: FavoritesViewModel,
) : (HomeItemConvertible) -> Unit {
    override fun invoke(item: HomeItemConvertible) {
        viewModel.selectItem(item)
    }
}
