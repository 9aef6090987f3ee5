/*
 * Builds the Live TV tab from one browse view model bound to live streams: its UiState drives the
 * category rail, the channel list and the footer spinner. The favourites and preview-player states
 * come from the app container and are collected here, so changes in either recompose the rows, the
 * star and the preview pane. One `selected` state per view model is shared by the list rows and
 * the preview pane. The pane reports its video box to the container's live preview anchor and,
 * while no player mode is active, owns the double-click handler on the shared player events.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.RemoteImage
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.initials
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.epg.ChannelNowLine
import com.talvalor.opus.media.player.ui.epg.NowNextPanel
import com.talvalor.opus.media.player.ui.main.LocalPlayerEvents
import com.talvalor.opus.media.player.ui.main.currentPlayerMode
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Live TV tab: category rail, the paged channel list and, on the right, the docked preview
 * with the selected channel's now/next.
 */
@Composable
fun LiveTvScreen() {
    val container = LocalContainer.current
    // `also` runs bind(StreamType.LIVE) on the instance the factory builds, before it is handed
    // back, so binding happens only when a new view model is created.
    val vm = rememberViewModel { newBrowse().also { it.bind(StreamType.LIVE) } }
    // Kept as a State object rather than read with `by`, because the same object is handed to the
    // row content built below.
    val state = vm.state.collectAsState()
    // Passed down so rows recompose when a favourite is toggled.
    val favorites = container.favoriteManager.state.collectAsState()
    // Read through `by`, so any change in the preview slots recomposes this screen and recomputes
    // `current`.
    val preview by container.previewPlayerManager.state.collectAsState()
    // Keyed on the view model: a new view model starts with no clicked row, so `current` falls
    // back to the preview slot again.
    val selected = remember(vm) { mutableStateOf<Channel?>(null) }
    val scope = rememberCoroutineScope()
    // onAppear runs when the effect enters, on first composition and whenever vm changes. The
    // block must end in a DisposableEffectResult, which LiveTvDisposeEffect(vm) supplies; its
    // cleanup runs before a new vm's effect starts or when the screen leaves.
    DisposableEffect(vm) {
        vm.onAppear()
        LiveTvDisposeEffect(vm)
    }
    val ui = state.value
    // Until a row is clicked, the channel in the live preview slot counts as the selected one.
    val current = selected.value ?: preview.preview(PreviewSlot.LIVE)
    // The 220dp rail and the 380dp pane are fixed and the list takes the rest. In a 1280dp window
    // the list gets 1280 − 56 (side padding) − 48 (two 24dp gaps) − 600 = 576dp.
    Row(
        modifier = Modifier.fillMaxSize().padding(start = 28.dp, top = 28.dp, end = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        CategoryRail(ui, vm, Modifier.width(220.dp).fillMaxHeight())
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                ui.categoryTitle ?: str(R.string.live_tv),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Weight 1 gives the body all the height left under the title, so the LazyColumn
            // inside has a bounded height to scroll in.
            BrowseBody(ui, Modifier.weight(1f)) {
                val items = ui.channels
                // Rebuilt only when the list, view model, highlighted channel or container change.
                // The State objects need no key, because collectAsState and remember return the
                // same objects across recompositions. A new `current` rebuilds the content so the
                // rows see the new selection.
                val content = remember(items, vm, current, container) {
                    LiveTvItemContent(items, vm, current, state, favorites, container, selected)
                }
                // Rows are addressed by position: items.size and content(this, it). With the index
                // in the key, channel 42 at positions 3 and 17 gets "3_42" and "17_42". A row
                // keeps its key, and its remembered state, only while its position stays the same.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The index is part of the key because a paged list may carry the same
                    // channel twice, and duplicate keys throw.
                    items(
                        items.size,
                        key = LiveTvItemKey({ index, channel -> "${index}_${channel.id}" }, items),
                        contentType = LiveTvContentType(items),
                    ) { content(this, it) }
                    if (ui.flags.isLoadingMoreChannels) {
                        item { LoadingMore() }
                    }
                }
            }
        }
        // Gets the same `current` as the rows, so the clicked row and the pane show the same
        // channel.
        LivePreviewPane(current, container, vm, favorites, scope, Modifier.width(380.dp).fillMaxHeight())
    }
}

/**
 * The preview box (reported to the anchor, where Main.kt docks the live video), then the channel's
 * name with its favourite star and the now/next panel.
 */
@Composable
private fun LivePreviewPane(
    channel: Channel?,
    container: AppContainer,
    viewModel: BrowseViewModel,
    favorites: State<*>,
    scope: CoroutineScope,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // boundsInWindow gives window coordinates, which an overlay placed outside this layout
        // needs. The callback runs again after layouts that may move or resize the box. At the
        // pane's 380dp width the 16:9 box is 213.75dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(OpusColors.backdrop)
                .onGloballyPositioned { container.livePreviewAnchor.report(it.boundsInWindow()) },
            contentAlignment = Alignment.Center,
        ) {
            // The logo shows until the docked video covers it.
            if (channel != null) {
                RemoteImage(channel.streamIcon, Modifier.size(72.dp), ContentScale.Fit, initials(channel.name))
            }
        }
        // Reached when no row was clicked and the live slot is empty. Returning here also skips
        // the double-click effect, so no handler is installed.
        if (channel == null) {
            Text(win("win_select_channel"), color = OpusColors.textMuted, fontSize = 13.sp)
            return@Column
        }
        // The docked video's canvas takes the mouse: while no player host has its events, a
        // double-click on it opens the channel in full screen, as the hint says.
        val events = LocalPlayerEvents.current
        val playerMode = currentPlayerMode()
        // Keyed on channel and mode. A new channel installs a handler for itself. Entering a
        // player mode re-runs the effect without installing one, after onDispose has cleared the
        // old handler.
        DisposableEffect(channel, playerMode) {
            val open = { viewModel.onChannelSelected(channel) }
            if (playerMode == null) events.onDoubleClick = open
            // The identity check clears the handler only if it is still the one this effect set.
            // If another owner has replaced it meanwhile, that handler stays.
            onDispose { if (events.onDoubleClick === open) events.onDoubleClick = {} }
        }
        Text(win("win_full_screen_hint"), color = OpusColors.textMuted, fontSize = 11.sp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                channel.name.orEmpty(),
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Reading the favorites state makes the star follow a toggle.
            favorites.value
            // Derived from findFavorite on each recomposition instead of being stored, so the star
            // always matches the manager's answer.
            val isFavorite = container.favoriteManager.findFavorite(channel) != null
            Icon(
                if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                str(if (isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites),
                Modifier.size(22.dp).pressable {
                    // The toggle is a suspending block run in the screen's scope, so the click
                    // returns at once. It is cancelled if the screen leaves composition.
                    scope.launch(block = LiveTvToggleFavorite(container, channel, viewModel))
                },
                if (isFavorite) OpusColors.magenta else OpusColors.textSecondary,
            )
        }
        // The guide link only switches the coordinator to the Guide tab; no channel is passed.
        NowNextPanel(channel, onOpenGuide = { container.coordinator.selectTab(AppTab.GUIDE) })
    }
}

/**
 * One channel of the list: number, logo, name with what is on now, and a star for favourites.
 * A click focuses the channel (preview after the debounce); a double click or Enter selects it
 * (full screen).
 */
@Composable
fun ChannelRow(
    number: Int,
    channel: Channel,
    isSelected: Boolean,
    isFavorite: Boolean,
    onFocus: () -> Unit,
    onSelect: () -> Unit,
) {
    // One shape for clip, background and border, so the fill and the magenta outline share the
    // same corners.
    val shape = RoundedCornerShape(10.dp)
    // With no interaction source or indication the row draws no ripple; selection shows only
    // through the fill and border. Because onDoubleClick is set, combinedClickable holds onClick
    // back until the double-click interval has passed, so a double click calls onSelect without
    // onFocus firing first.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(shape)
            .background(if (isSelected) OpusColors.surfaceRaised else Color.Transparent)
            .border(1.dp, if (isSelected) OpusColors.magenta else Color.Transparent, shape)
            // Seen before the clickable's own Enter handling, which would only focus.
            .onPreviewKeyEvent {
                // Only key-down is acted on, so one press selects once instead of again on key-up.
                // Returning true consumes the event.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                    onSelect()
                    true
                } else {
                    // Every other key, and Enter's key-up, goes on to the clickable and focus
                    // handling.
                    false
                }
            }
            .pointerHoverIcon(PointerIcon.Hand)
            .combinedClickable(
                interactionSource = null,
                indication = null,
                onDoubleClick = onSelect,
                onClick = onFocus,
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 32dp width keeps logos aligned whether the number has one digit or three.
        Text(
            number.toString(),
            modifier = Modifier.width(32.dp),
            color = OpusColors.textMuted,
            fontSize = 13.sp,
        )
        RemoteImage(
            channel.streamIcon,
            Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
            ContentScale.Fit,
            initials(channel.name),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                channel.name.orEmpty(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            ChannelNowLine(channel)
        }
        // No space is reserved for the star, so a non-favourite row gives that width to the name
        // column.
        if (isFavorite) {
            Icon(Icons.Filled.Star, null, Modifier.size(16.dp), OpusColors.magenta)
        }
    }
}

/**
 * The categories of the browsed type, the favourites category first when there is one. A click
 * focuses a category; the view model switches to it once focus has rested there.
 */
@Composable
internal fun CategoryRail(
    state: BrowseViewModel.UiState,
    viewModel: BrowseViewModel,
    modifier: Modifier,
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keys are category ids, so ids must be unique within state.categories; LazyColumn throws
        // on a repeated key.
        items(state.categories, key = { it.id }) { category ->
            val isSelected = category.id == state.selectedCategoryID
            val isFocused = category.id == state.flags.focusedCategoryID
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        when {
                            isSelected -> OpusColors.surfaceRaised
                            isFocused -> OpusColors.surface
                            else -> Color.Transparent
                        },
                    )
                    .pressable {
                        // The focused id goes first, and the rail reads it back as
                        // flags.focusedCategoryID to tint the row. Then the category itself is
                        // passed on, so the view model can switch to it later.
                        viewModel.onCategoryFocusChanged(category.id)
                        viewModel.onCategoryFocused(category)
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (BrowseViewModel.isFavoritesCategory(category)) {
                    Icon(Icons.Filled.Star, null, Modifier.size(14.dp), OpusColors.magenta)
                }
                Text(
                    category.categoryName.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = if (isSelected) OpusColors.textPrimary else OpusColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count shows whenever it is present, including 0; a null count leaves it out.
                category.count?.let {
                    Text(it.toString(), color = OpusColors.textMuted, fontSize = 11.sp)
                }
            }
        }
    }
}

/** The spinner while a category loads, the empty state after the view model's delay, else [content]. */
@Composable
internal fun BrowseBody(
    state: BrowseViewModel.UiState,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The order is the rule: loading beats the empty state, and the empty state beats any
        // channels still held. If no case holds, the box stays blank.
        when {
            state.flags.isLoadingChannels -> Spinner(size = 48.dp)
            state.flags.showsEmptyState -> Text(
                str(R.string.no_content_available),
                color = OpusColors.textMuted,
                fontSize = 14.sp,
            )
            // Nothing yet: the empty state waits for the view model's delay so it doesn't flash.
            state.channels.isNotEmpty() -> content()
        }
    }
}

/** The row under a list or grid while the next page loads. */
@Composable
internal fun LoadingMore() {
    // Uses half the 48dp spinner of a full load, with 12dp above and below so it stays clear of
    // the last row.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Spinner(size = 24.dp)
    }
}
