/*
 * Home-section progress callback: the view model works out an item's progress, given the section's
 * showProgress flag.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal class HomeProgressFunction(
    private val viewModel: HomeViewModel,
    private val section: HomeSection,
) : (HomeItemConvertible) -> Double? {
    override fun invoke(item: HomeItemConvertible): Double? =
        viewModel.progressFor(item, section.showProgress)
}
