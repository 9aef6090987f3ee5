/*
 * Draws one cell of a see-all grid by looking up the entry at the given index in the shared list
 * and showing it as a poster card. The card's progress comes from the view model, and a click goes
 * to SeeAllSelectAction.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.ui.browse.PosterCard

internal class SeeAllItemContent(
    private val all: List<Any?>,
    private val viewModel: HomeViewModel,
    private val section: HomeSection,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // This throws if the entry is not a HomeItemConvertible or the index is outside the list.
        val homeItem = all[index] as HomeItemConvertible
        PosterCard(
            title = homeItem.homeItemName.orEmpty(),
            imageUrl = homeItem.homeItemImageURL,
            subtitle = null,
            progress = viewModel.progressFor(homeItem, section.showProgress),
            onClick = remember(viewModel, homeItem) { SeeAllSelectAction(viewModel, homeItem) },
        )
    }
}
