package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.ContinueWatchingMatcher
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.search.SearchViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

/** The search tab (also Ctrl+K): a focused query field over the results grouped by kind. */
@Composable
fun SearchScreen() {
    val vm: SearchViewModel = rememberViewModel { newSearch() }
    val state by vm.searchManager.state.collectAsState()
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestSearchFocus(focus) }
    DisposableEffect(vm) { SearchScreenDisposable(vm) }
    // SearchManager tags films "movie" and the rest by their own names; normalizing both sides
    // matches them to a StreamType. Groups keep the manager's order and unknown types drop out.
    val groups = remember(state.results) {
        state.results
            .groupBy { ContinueWatchingMatcher.normalizedStreamType(it.streamType) }
            .mapNotNull { (type, items) ->
                StreamType.entries
                    .firstOrNull { ContinueWatchingMatcher.normalizedStreamType(it.rawValue) == type }
                    ?.let { it to items }
            }
    }
    val content = remember(groups, vm) { SearchItemsContent(groups, vm) }
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 28.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 40.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(OpusColors.surfaceRaised)
                .border(1.dp, Color(0x0FFFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(20.dp), OpusColors.textSecondary)
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (state.text.isEmpty()) {
                    Text(win("win_search_hint"), color = OpusColors.textMuted, fontSize = 15.sp)
                }
                BasicTextField(
                    value = state.text,
                    onValueChange = remember(vm) { SetSearchText(vm) },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    textStyle = TextStyle(color = OpusColors.textPrimary, fontSize = 15.sp),
                    cursorBrush = SolidColor(OpusColors.magenta),
                )
            }
        }
        when {
            // Blank text has no results and nothing to say.
            state.text.isBlank() -> Unit
            groups.isEmpty() && (state.typing || state.searching) -> Row(
                modifier = Modifier.padding(horizontal = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Spinner(size = 20.dp)
                Text(str(R.string.searching), color = OpusColors.textSecondary, fontSize = 14.sp)
            }
            groups.isEmpty() -> Text(
                str(R.string.no_results_found),
                modifier = Modifier.padding(horizontal = 40.dp),
                color = OpusColors.textMuted,
                fontSize = 14.sp,
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 40.dp, end = 40.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                items(
                    groups.size,
                    key = ItemKeyAt({ (it as Pair<*, *>).first!! }, groups),
                    contentType = ItemContentTypeAt(DefaultItemContentType, groups),
                ) { with(content) { invoke(it) } }
            }
        }
    }
}
