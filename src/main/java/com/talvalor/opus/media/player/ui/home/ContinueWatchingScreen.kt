package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

import kotlinx.coroutines.launch

/** The continue-watching tab: every started title as a card grid, with clear all. */
@Composable
fun ContinueWatchingScreen() {
    val container = LocalContainer.current
    val vm: HomeViewModel = rememberViewModel { newHome() }
    val home by container.homeManager.state.collectAsState()
    // Read so the cards' favourite stars follow the favourites list.
    val favorites by container.favoriteManager.state.collectAsState()
    val scope = rememberCoroutineScope()
    val items = home.continueWatchings
    val content = remember(items, favorites, vm, container, scope) {
        ContinueWatchingItemContent(items, vm, container, scope)
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                str(R.string.continue_watching),
                modifier = Modifier.weight(1f),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            if (items.isNotEmpty()) {
                OpusButton(
                    win("win_clear_all"),
                    onClick = { scope.launch { clearContinueWatching(container) } },
                    style = ButtonStyle.SECONDARY,
                    icon = Icons.Filled.DeleteSweep,
                )
            }
        }
        if (items.isEmpty()) {
            Text(win("win_nothing_to_continue"), color = OpusColors.textMuted, fontSize = 14.sp)
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(260.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                items(
                    items.size,
                    key = ContinueWatchingKeyAt({ (it as ContinueWatchingItem).homeItemRenderKey }, items),
                    span = ContinueWatchingSpanAt({ _, _ -> GridItemSpan(1) }, items),
                    contentType = ContinueWatchingTypeAt(ContinueWatchingNullContentType, items),
                ) { content(this, it) }
            }
        }
    }
}
