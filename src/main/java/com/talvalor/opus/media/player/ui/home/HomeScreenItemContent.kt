/*
 * Renders the home section at a lazy-list index as an ItemRow, titled from the string resource
 * titleRes when set and otherwise from title.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.ui.components.str

internal class HomeScreenItemContent(
    private val items: List<HomeSection>,
    private val viewModel: HomeViewModel,
    private val container: AppContainer,
    private val seeAll: MutableState<HomeSection?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val section = items[index]
        // Each callback object is remembered on its inputs, so recomposition reuses it until
        // viewModel, section or container changes.
        ItemRow(title = section.titleRes?.let { str(it) } ?: section.title, items = section.items, onSelect = remember(viewModel) { HomeSelectFunction(viewModel) }, progress = remember(viewModel, section) { HomeProgressFunction(viewModel, section) }, onSeeAll = remember(section, container) { SeeAllAction(section, container, seeAll) })
    }
}
