/*
 * Renders one titled row of search results per index, where each entry pairs a stream type with
 * its items; progress lookups and selections are forwarded to the search view model.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.search.SearchViewModel

internal class SearchItemsContent(
    private val items: List<Pair<StreamType, List<HomeItemConvertible>>>,
    private val viewModel: SearchViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (type, group) = items[index]
        // This when has no else branch, so it must cover every StreamType value; adding a type
        // requires a title here.
        val title = when (type) {
            StreamType.LIVE -> str(R.string.live_tv)
            StreamType.VOD -> str(R.string.movies)
            StreamType.SERIES -> str(R.string.series)
        }
        ItemRow(title, group, { viewModel.progressFor(it) }, { viewModel.selectItem(it.toChannel()) }, false)
    }
}
