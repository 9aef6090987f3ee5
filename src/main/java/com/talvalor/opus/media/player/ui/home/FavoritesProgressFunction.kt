/*
 * Progress callback for one favorites section: it asks the view model for an item's progress and
 * passes along the section's showProgress flag.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.ui.favorites.FavoritesViewModel

internal class FavoritesProgressFunction(
    private val viewModel: FavoritesViewModel,
    private val section: HomeSection,
) : (HomeItemConvertible) -> Double? {
    override fun invoke(item: HomeItemConvertible): Double? =
        viewModel.progressFor(item, section.showProgress)
}
