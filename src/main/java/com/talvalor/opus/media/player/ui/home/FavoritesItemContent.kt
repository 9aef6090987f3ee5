/*
 * Draws the favorites section at a lazy-list index as an ItemRow, giving it that section's items
 * plus progress and select callbacks bound to the view model; remember reuses each callback until
 * its keys change.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.favorites.FavoritesViewModel

internal class FavoritesItemContent(
    private val items: List<HomeSection>,
    private val viewModel: FavoritesViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val section = items[index]
        // A set titleRes wins over the plain title.
        val title = section.titleRes?.let { str(it) } ?: section.title
        ItemRow(
            title = title,
            items = section.items,
            progress = remember(viewModel, section) { FavoritesProgressFunction(viewModel, section) },
            onSelect = remember(viewModel) { FavoritesSelectFunction(viewModel) },
            false,
        )
    }
}
