/*
 * Builds the movie or series detail page from the preview manager's state. It shows only a spinner
 * until a preview object exists, then a backdrop with a gradient, a poster and text header, action
 * buttons, an optional seasons panel and a related-movies row. The view model vm drives all
 * actions. The page reads the preview state, the favourites, the category store and the home store
 * as Compose state, so any change recomposes it. Button handlers are wrapped in action objects
 * remembered per vm, so they keep their identity across recompositions. Focus is requested at
 * start so Esc runs the same back handler as the arrow.
 */
package com.talvalor.opus.media.player.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.PopularMovie
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.RemoteImage
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.initials
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.epg.ProgramProgress
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

import java.awt.Desktop
import java.net.URI

/**
 * The detail page shown over the tabs when a movie or series is opened: header, play / continue,
 * favourite, trailer, the series' seasons and episodes, and related movies. Back (arrow or Esc)
 * closes the seasons panel first, then the page.
 */
@Composable
fun DetailScreen() {
    val container = LocalContainer.current
    // vm is the single source for the page's actions and for derived flags such as hasSeasons,
    // hasTrailerAction and primaryActionTitle.
    val vm = rememberViewModel { newPreviewDetail() }
    // Kept as a State rather than unwrapped, because SeasonsPanel takes the State object itself.
    val state = vm.previewManager.state.collectAsState()
    // Read so the favourite label follows a toggle.
    val favorites by vm.favoriteManager.state.collectAsState()
    // Read only for the related row, which uses the category store's VOD channels and the home
    // store's popular movies.
    val categories by container.categoryManager.state.collectAsState()
    val home by container.homeManager.state.collectAsState()
    val focus = remember { FocusRequester() }
    // Remembered per vm so the back arrow and the Esc key share one handler instance.
    val back = remember(vm) { HandleBackAction(vm) }
    // Esc reaches the key handler without a click first.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val s = state.value
    val detail = s.previewObj
    // The channel opened for the detail takes precedence over the current channel. Either may be
    // null, which makes isFavorite false and removes the channel-icon fallback for the images.
    val channel = s.detailChannel ?: s.currentChannel
    // Recomputed only when the favourites state or the channel changes; the lookup itself is done
    // by the favourite manager.
    val isFavorite = remember(favorites, channel) {
        channel != null && vm.favoriteManager.findFavorite(channel) != null
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OpusColors.ink)
            .focusRequester(focus)
            .onKeyEvent {
                // Only key-down is consumed, so one press runs back once; every other key event
                // returns false and passes on.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    back()
                    true
                } else {
                    false
                }
            }
            .focusable(),
    ) {
        // Until the preview object loads, only the spinner is drawn; return@Box leaves the content
        // lambda before any header code runs.
        if (detail == null) {
            Spinner(size = 48.dp)
            return@Box
        }
        // The backdrop falls back to the poster and then to the channel icon, with empty
        // placeholder text.
        RemoteImage(
            detail.backdrop ?: detail.image ?: channel?.streamIcon,
            Modifier.fillMaxWidth().height(380.dp),
            ContentScale.Crop,
            "",
        )
        // Fades the backdrop into the page so the text over it stays readable.
        Box(
            Modifier
                .fillMaxWidth()
                .height(380.dp)
                .background(Brush.verticalGradient(listOf(OpusColors.ink.copy(alpha = 0.55f), OpusColors.ink))),
        )
        // Drawn after the backdrop and the gradient, so the column lies over them and scrolls on
        // its own while they stay in place.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 40.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                win("win_back"),
                Modifier.size(24.dp).pressable(onClick = back),
                OpusColors.textPrimary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                RemoteImage(
                    detail.image ?: channel?.streamIcon,
                    Modifier.width(180.dp).height(270.dp).clip(RoundedCornerShape(12.dp)),
                    ContentScale.Crop,
                    initials(detail.name),
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        detail.name.orEmpty(),
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Joins only the parts present. For example, releasedate "2019-05-01" and
                    // genre "Drama" with no duration or rating give "2019 · Drama". A blank year,
                    // genre or duration is dropped.
                    val meta = listOfNotNull(
                        detail.releasedate?.take(4)?.takeIf { it.isNotBlank() },
                        detail.genre?.takeIf { it.isNotBlank() },
                        detail.duration?.takeIf { it.isNotBlank() },
                        detail.displayRating?.let { "★ $it" },
                    )
                    if (meta.isNotEmpty()) {
                        Text(meta.joinToString(" · "), color = OpusColors.textSecondary, fontSize = 13.sp)
                    }
                    detail.plot?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = OpusColors.textSecondary, fontSize = 14.sp, lineHeight = 21.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                    }
                    detail.director?.takeIf { it.isNotBlank() }?.let {
                        Text("${win("win_director")}: $it", color = OpusColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    detail.cast?.takeIf { it.isNotBlank() }?.let {
                        Text("${win("win_cast")}: $it", color = OpusColors.textMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    // Shown when the preview manager marks the stream invalid; the action buttons
                    // stay available below it.
                    if (!s.streamIsValid) {
                        Text(str(R.string.something_went_wrong), color = OpusColors.magentaSoft, fontSize = 13.sp)
                    }
                    DetailActions(vm, isFavorite)
                }
            }
            // Needs both a series (hasSeasons) and the panel toggled open by the seasons button.
            if (vm.hasSeasons && s.showSeasons) {
                SeasonsPanel(vm, state, s.seasons, s.selectedSeason, s.selectedEpisode)
            }
            // Related movies: the ones of the same category the store holds, else the popular ones,
            // never the one shown.
            val related = remember(channel, categories.vodChannels, home.populars) {
                // A channel with a null categoryId never matches. So with no channel, or a channel
                // without a category, this list is empty and the popular movies are used instead.
                val sameCategory = categories.vodChannels.filter {
                    it.categoryId != null && it.categoryId == channel?.categoryId
                }
                // For example, if the shown movie is in category 7 with five others, those five
                // are used. If it is alone there, up to 20 popular movies converted to channels
                // are used, minus the shown stream id. With no channel at all, entries whose
                // streamId is null are filtered out.
                sameCategory.ifEmpty { home.populars.map(PopularMovie::toChannel) }
                    .filter { it.streamId != channel?.streamId }
                    .take(20)
            }
            if (related.isNotEmpty()) {
                AlsoLike(related, vm)
            }
        }
    }
}

/**
 * Lays out the play, favourite, seasons and trailer buttons. The seasons button appears only for
 * series, and the trailer button only when vm reports a trailer action.
 */
@Composable
private fun DetailActions(vm: PreviewDetailViewModel, isFavorite: Boolean) {
    // Resolved during composition, so the click handler below only uses the captured text.
    val trailerError = str(R.string.trailer_could_not_be_opened)
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title and the action both come from vm; the action object is remembered per vm.
        OpusButton(
            vm.primaryActionTitle,
            onClick = remember(vm) { PlayPrimaryAction(vm) },
            icon = Icons.Filled.PlayArrow,
        )
        if (vm.hasSeasons) {
            // Reads the manager's current showSeasons at click time rather than a value captured
            // at composition, so each click flips the latest state.
            OpusButton(
                str(R.string.seasons_episodes),
                onClick = { vm.showSeasons(!vm.previewManager.state.value.showSeasons) },
                style = ButtonStyle.SECONDARY,
            )
        }
        // The label and icon follow isFavorite, which the caller recomputes from the favourites
        // state after a toggle.
        OpusButton(
            str(if (isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites),
            onClick = remember(vm) { ToggleFavoriteAction(vm) },
            style = ButtonStyle.SECONDARY,
            icon = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
        )
        if (vm.hasTrailerAction) {
            OpusButton(
                str(R.string.trailer),
                onClick = {
                    // The trailer opens in the system browser; no browser or a bad link says so.
                    val opened = vm.trailerLink()
                        ?.let { link -> runCatching { Desktop.getDesktop().browse(URI(link)) }.isSuccess }
                        ?: false
                    if (!opened) vm.uiManager.showPopup(trailerError)
                },
                style = ButtonStyle.SECONDARY,
                icon = Icons.Filled.Movie,
            )
        }
    }
}

/** The season tabs and the selected season's episodes. */
@Composable
private fun SeasonsPanel(
    vm: PreviewDetailViewModel,
    state: State<PreviewManager.State>,
    seasons: List<SeasonData>,
    selectedSeason: SeasonData?,
    selectedEpisode: EpisodeData?,
) {
    // Built once per season list and vm. It receives the State object rather than a snapshot of
    // it.
    val seasonItem = remember(seasons, vm) { SeasonItem(seasons, vm, state) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are the season ids taken by index, so tabs keep their identity if the list is
            // reordered; all tabs share the null content type.
            items(
                seasons.size,
                key = SeasonKeyAt(SeasonData::id, seasons),
                contentType = SeasonContentTypeAt(SeasonNullContentType, seasons),
            ) { with(seasonItem) { invoke(it) } }
        }
        // No selected season gives no episode rows. A row is highlighted when its id equals the
        // selected episode's id.
        selectedSeason?.episodes.orEmpty().forEach { episode ->
            EpisodeRow(vm, episode, isSelected = episode.id == selectedEpisode?.id)
        }
    }
}

/** A click selects the episode; its play icon plays it. */
@Composable
private fun EpisodeRow(vm: PreviewDetailViewModel, episode: EpisodeData, isSelected: Boolean) {
    // A press on the whole row selects the episode; the play icon at the end has its own press
    // handler, which plays it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) OpusColors.surfaceRaised else OpusColors.surface)
            .pressable { vm.selectEpisode(episode) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The placeholder text is the episode number, else the episode field, else empty.
        RemoteImage(
            episode.image,
            Modifier.width(128.dp).height(72.dp).clip(RoundedCornerShape(8.dp)),
            ContentScale.Crop,
            episode.episodeNum ?: episode.episode ?: "",
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The subtitle line appears only when the manager returns one.
            vm.previewManager.seasonEpisodeSubtitle(episode)?.let {
                Text(it, color = OpusColors.magentaSoft, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                episode.displayName.orEmpty(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            episode.overview?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = OpusColors.textMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The bar shows only when saved progress is above zero. The value is clamped, so 1.2
            // is drawn as a full bar.
            val progress = vm.previewManager.continueProgress(episode)
            if (progress > 0.0) {
                ProgramProgress(progress.toFloat().coerceIn(0f, 1f), Modifier.fillMaxWidth(0.5f))
            }
        }
        Icon(
            Icons.Filled.PlayArrow,
            str(R.string.play),
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(OpusColors.magenta)
                .pressable { vm.playEpisode(episode) }
                .padding(6.dp),
            Color.White,
        )
    }
}

/**
 * Shows a horizontal row of related channels under a heading; selecting one calls vm.openRelated.
 */
@Composable
private fun AlsoLike(related: List<Channel>, vm: PreviewDetailViewModel) {
    // Remembered per vm so the lambda, and the item content built from it below, keep their
    // identity across recompositions.
    val onSelect = remember(vm) { { channel: Channel -> vm.openRelated(channel) } }
    val alsoLike = remember(related, onSelect) { AlsoLikeItem(related, onSelect) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(win("win_you_may_also_like"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        LazyRow(
            contentPadding = PaddingValues(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keys join streamId and name: for example, 42 and "Heat" give "42_Heat", and a null
            // streamId gives "null_Heat". Lazy keys must be unique within the row. The caller
            // already removes the shown stream id from the list.
            items(
                related.size,
                key = AlsoLikeKeyAt({ "${it.streamId}_${it.name}" }, related),
                contentType = AlsoLikeContentTypeAt(AlsoLikeNullContentType, related),
            ) { with(alsoLike) { invoke(it) } }
        }
    }
}
