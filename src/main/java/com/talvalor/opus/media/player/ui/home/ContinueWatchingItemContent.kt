/*
 * Renders one continue-watching grid cell. It reads the item at the index from the shared list and
 * passes ContinueCard the item's progress, whether the item is a favorite, and four action
 * objects. Each action is wrapped in remember, so it is rebuilt only when one of its keys changes.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem

import kotlinx.coroutines.CoroutineScope

internal class ContinueWatchingItemContent(
    private val items: List<Any?>,
    private val viewModel: HomeViewModel,
    private val container: AppContainer,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast fails if this index holds any other kind of entry, so index and items must
        // describe the same rows.
        val item = items[index] as ContinueWatchingItem
        // The actions launch on scope and swallow their errors, so the card gets no failure
        // signal.
        ContinueCard(
            item,
            viewModel.progressFor(item, true),
            container.favoriteManager.findFavorite(item.toChannel()) != null,
            remember(item, viewModel, scope, container) { ContinueWatchingPlayAction(item, viewModel, scope, container) },
            remember(scope, container, item) { OpenDetailAction(scope, container, item) },
            remember(scope, container, item) { SetFavoriteAction(scope, container, item) },
            remember(scope, container, item) { HideContinueWatchingAction(scope, container, item) },
        )
    }
}
