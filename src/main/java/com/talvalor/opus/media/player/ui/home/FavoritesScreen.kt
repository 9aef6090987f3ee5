package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.favorites.FavoritesViewModel
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

/** The favorites tab: the preview hero over one row per favourite kind. */
@Composable
fun FavoritesScreen() {
    val vm: FavoritesViewModel = rememberViewModel { newFavorites() }
    val sections by vm.sections.collectAsState()
    val empty = sections.isEmpty()
    // Sections fill after the first frame, so the preview is tried again once they arrive.
    LaunchedEffect(vm, empty) { vm.onAppear() }
    DisposableEffect(vm) { FavoritesDisposable(vm) }
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 28.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Text(
            str(R.string.favorites),
            modifier = Modifier.padding(horizontal = 40.dp),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        if (empty) {
            Text(
                str(R.string.you_don_t_have_any_favorites),
                modifier = Modifier.padding(horizontal = 40.dp),
                color = OpusColors.textMuted,
                fontSize = 14.sp,
            )
            return@Column
        }
        PreviewHero(vm, PreviewSlot.FAVORITE, vm.previewPlayerManager, vm.anchor, Modifier.padding(horizontal = 40.dp))
        val content = remember(sections, vm) { FavoritesItemContent(sections, vm) }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 40.dp, end = 40.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            items(
                sections.size,
                key = FavoritesItemKeyAt(HomeSection::key, sections),
                contentType = FavoritesItemContentTypeAt(FavoritesItemsNullContentType, sections),
            ) { content(this, it) }
        }
    }
}
