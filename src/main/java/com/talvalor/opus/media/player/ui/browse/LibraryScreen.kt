/*
 * Lays out a movies or series tab, with the rail on the left and a title over a lazy poster grid
 * on the right. Both sides are fed from one collected state of a browse view model bound to the
 * type. Helper objects built over the current item list supply the grid's keys, content types and
 * cell content. A full-width loading row is appended while more channels are being fetched.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.rememberViewModel

/** The movies or series tab: the category rail and the category's poster grid, paged on scroll. */
@Composable
fun LibraryScreen(type: StreamType) {
    // Keyed on the type, so switching between the movies and series tabs builds a fresh view model
    // (bind only takes its first type).
    val vm = rememberViewModel(type) { newBrowse().also { it.bind(type) } }
    // Kept as the State object rather than read through a delegate, because the cell content
    // builder below takes the State itself.
    val state = vm.state.collectAsState()
    // onAppear runs each time this model enters composition. The effect must end with a disposal
    // result, and LiveTvDisposeEffect supplies it.
    DisposableEffect(vm) {
        vm.onAppear()
        LiveTvDisposeEffect(vm)
    }
    // Read once per composition, so the rail, the title and the grid all draw the same snapshot.
    val ui = state.value
    Row(
        modifier = Modifier.fillMaxSize().padding(start = 28.dp, top = 28.dp, end = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        CategoryRail(ui, vm, Modifier.width(220.dp).fillMaxHeight())
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Falls back to the tab's own name while no category title is set.
            Text(
                ui.categoryTitle ?: str(if (type == StreamType.SERIES) R.string.series else R.string.movies),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            BrowseBody(ui, Modifier.weight(1f)) {
                val items = ui.channels
                // Rebuilt only when the item list or the model changes, not on every state update.
                val content = remember(items, vm) { LibraryScreenItemContent(items, vm, state) }
                // Adaptive columns fit as many 150 dp-minimum cells as the width allows: 980 dp
                // with 18 dp gaps gives (980 + 18) / (150 + 18) = 5 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 28.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                ) {
                    // Same keys as the live list: the index keeps repeated items apart.
                    items(
                        items.size,
                        key = LiveTvItemKey({ index, channel -> "${index}_${channel.id}" }, items),
                        contentType = LiveTvContentType(items),
                    ) { content(this, it) }
                    // The loading row spans every column, so it sits alone under the last row of
                    // posters.
                    if (ui.flags.isLoadingMoreChannels) {
                        item(span = { GridItemSpan(maxLineSpan) }) { LoadingMore() }
                    }
                }
            }
        }
    }
}
