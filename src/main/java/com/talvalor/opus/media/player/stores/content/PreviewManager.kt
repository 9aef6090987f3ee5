/*
 * Builds and holds the state behind the preview/detail screen for one selected channel, published
 * as a single immutable State through a StateFlow. prepareDetail and openDetail drive the main
 * path: buildDetail serves a cached detail, joins an in-flight load for the same key, or starts a
 * new load in the manager's own scope. loadDetail tries the Xtream provider first, then the
 * content API, and falls back to a base detail built from the channel. applyPreparedDetail then
 * normalizes seasons, restores the continue-watching episode and rebuilds detailChannel. Getters
 * and selection setters work on the current snapshot, and playPrimaryAction turns that snapshot
 * into a playback request.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppDevice
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.services.api.ContentApi
import com.talvalor.opus.media.player.services.parsers.PlaylistParserFactory
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.startPlayback
import com.talvalor.opus.media.player.stores.playback.trailerDeepLink
import com.talvalor.opus.media.player.stores.support.NavigationBridge
import com.talvalor.opus.media.player.stores.support.UIManager
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns preview/detail state.
 */
@Singleton
class PreviewManager @Inject constructor(
    private val contentApi: ContentApi,
    private val parserFactory: PlaylistParserFactory,
    private val playlistManager: dagger.Lazy<PlaylistManager>,
    private val playerManager: PlayerManager,
    private val uiManager: UIManager,
    private val navigation: NavigationBridge,
    private val device: AppDevice,
    private val strings: AppStrings
) {
    /**
     * Immutable snapshot; every change goes through _state.update with copy, so collectors always
     * get a whole new value. episodeContinueWatchingByURL is keyed by episode streamUrl, and
     * continueEpisodeStreamURL names the episode that playback should resume.
     */
    data class State(
        val previewObj: ContentDetail? = null,
        val currentChannel: Channel? = null,
        val selectedSeason: SeasonData? = null,
        val selectedEpisode: EpisodeData? = null,
        val seasons: List<SeasonData> = emptyList(),
        val nextEpisode: EpisodeData? = null,
        val detailChannel: Channel? = null,
        val streamIsValid: Boolean = true,
        val showSeasons: Boolean = false,
        val fromCw: Boolean = false,
        val isContinue: Boolean = false,
        val movieContinueWatching: ContinueWatchingItem? = null,
        val episodeContinueWatchingByURL: Map<String, ContinueWatchingItem> = emptyMap(),
        val continueEpisodeStreamURL: String? = null
    )

    /**
     * Loads run in this scope rather than the caller's, so a load outlives a cancelled caller and
     * can be shared with later callers. SupervisorJob keeps one failed load from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(value = State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * These getters read the snapshot on every call, so two reads in a row can see different
     * states if an update lands between them.
     */
    val previewObj: ContentDetail? get() = _state.value.previewObj
    val currentChannel: Channel? get() = _state.value.currentChannel
    val seasons: List<SeasonData> get() = _state.value.seasons
    val selectedSeason: SeasonData? get() = _state.value.selectedSeason
    val selectedEpisode: EpisodeData? get() = _state.value.selectedEpisode

    /**
     * Holds finished details by cache key; buildDetail inserts a value only when it is non-null.
     */
    private val detailCache = DetailCache()

    /**
     * Maps a cache key to its in-flight load, so concurrent requests for the same key await one
     * Deferred instead of fetching twice.
     */
    private val detailTasks = HashMap<String, Deferred<ContentDetail?>>()

    // Counts prepareDetail calls, so a load that a newer call has overtaken neither applies its
    // detail nor hides the newer call's loading indicator.
    private var detailRequest = 0

    suspend fun prepareDetail(channel: Channel): Boolean {
        // Example: call A takes request 1 and call B takes 2; when A's load finishes, 1 != 2, so A
        // returns false without applying its detail or clearing B's loading flag.
        val request = ++detailRequest
        // Channel and flags switch at once, but previewObj and seasons keep their old values until
        // applyPreparedDetail replaces them.
        _state.update { current ->
            current.copy(
                currentChannel = channel,
                streamIsValid = true,
                showSeasons = false,
                fromCw = channel.isCw == true
            )
        }

        // The finally block clears the loading flag on every exit of the newest call. That includes
        // the early `return false` inside `run` and any exception from buildDetail.
        uiManager.setLoading(true)
        return try {
            val detail = buildDetail(channel) ?: run {
                if (request == detailRequest) {
                    _state.update { current -> current.copy(streamIsValid = false) }
                }
                return false
            }
            if (request != detailRequest) return false
            applyPreparedDetail(detail = detail, source = channel)
            true
        } finally {
            if (request == detailRequest) uiManager.setLoading(false)
        }
    }

    /**
     * Navigation happens only after prepareDetail returns true, so a failed or overtaken load
     * never presents the screen.
     */
    suspend fun openDetail(channel: Channel): Boolean {
        if (!prepareDetail(channel)) return false
        navigation.presentPreviewDetail()
        return true
    }

    /**
     * Uses the same cache and in-flight sharing as prepareDetail but leaves state and the loading
     * flag untouched; the result is dropped when the calling coroutine is no longer active.
     */
    suspend fun fetchDetail(channel: Channel): ContentDetail? {
        return buildDetail(channel)
            ?.takeIf { currentCoroutineContext().isActive }
    }

    suspend fun getDetailFromCW(item: ContinueWatchingItem): Boolean =
        openDetail(item.toChannel())

    /**
     * Depends on previewObj, so it is false until a detail has been applied.
     */
    val isSeries: Boolean get() = PreviewDetailSupport.isSeriesType(previewObj?.streamType)
    val hasSeasons: Boolean get() = isSeries && seasons.isNotEmpty()
    val hasTrailerAction: Boolean get() = playerManager.trailerDeepLink(previewObj) != null

    val primaryActionTitle: String get() = when {
        // For a series, the continue label is used when one exists; otherwise the watch label. A
        // movie shows the continue-watching label only when a continue-watching match exists.
        isSeries -> primaryActionEpisodeContinueLabel ?: strings.get(R.string.watch)
        _state.value.movieContinueWatching != null -> strings.get(R.string.continue_watching)
        else -> strings.get(R.string.watch)
    }
    val selectedEpisodeContinueLabel: String? get() = continueLabel(selectedEpisode)
    /**
     * Picks, in order: the episode matching the continue-watching URL, then the selected episode,
     * then the first episode of the first season; it returns null only when all three are missing.
     */
    val primaryActionEpisode: EpisodeData? get() {
        val snapshot = _state.value
        val continueStreamURL = snapshot.continueEpisodeStreamURL
        if (continueStreamURL != null) {
            val targetEpisode = PreviewDetailSupport.episode(continueStreamURL, snapshot.seasons)
            if (targetEpisode != null) return targetEpisode
        }
        snapshot.selectedEpisode?.let { return it }
        return snapshot.seasons.firstOrNull()?.episodes?.firstOrNull()
    }
    private val primaryActionEpisodeContinueLabel: String? get() = continueLabel(primaryActionEpisode)

    /**
     * Returns a label only when the episode's streamUrl matches the continue URL under
     * ContinueWatchingMatcher. Missing numbers default to "1": an episode with no season or
     * episode number and no selected season yields the label with "1" and "1".
     */
    private fun continueLabel(episode: EpisodeData?): String? {
        episode ?: return null
        val continueURL = _state.value.continueEpisodeStreamURL
        if (!ContinueWatchingMatcher.matchesStream(episode.streamUrl, continueURL)) {
            return null
        }
        val season = episode.season ?: (selectedSeason?.seasonNumber ?: "1")
        val episodeNumber = episode.episodeNum ?: (episode.episode ?: "1")
        return strings.get(R.string.continue_s_e, season, episodeNumber)
    }

    val focusedEpisodeProgress: Double get() = continueProgress(selectedEpisode)

    /**
     * A plain map lookup by the episode's exact streamUrl; a null episode or URL gives null.
     */
    fun continueWatchingItem(episode: EpisodeData?): ContinueWatchingItem? =
        episode?.streamUrl?.let { _state.value.episodeContinueWatchingByURL[it] }

    /**
     * Returns 0.0 when the episode has no continue-watching entry.
     */
    fun continueProgress(episode: EpisodeData?): Double =
        continueWatchingItem(episode)?.normalizedProgress ?: 0.0

    /**
     * Falls back to the selected episode and returns null when neither is available; number
     * defaults match continueLabel.
     */
    fun seasonEpisodeSubtitle(episode: EpisodeData? = null): String? {
        val targetEpisode = episode ?: selectedEpisode ?: return null
        val season = targetEpisode.season ?: (selectedSeason?.seasonNumber ?: "1")
        val episodeNumber = targetEpisode.episodeNum ?: (targetEpisode.episode ?: "1")
        return strings.get(R.string.season_episode, season, episodeNumber)
    }

    /**
     * Selection resets to the first season and episode, and detailChannel is rebuilt from the new
     * previewObj; continue-watching fields are not recomputed here.
     */
    fun setPreview(detail: ContentDetail?) {
        val normalizedSeasons = PreviewDetailSupport.normalizedSeasons(detail?.seasons.orEmpty())
        val preparedDetail = detail?.copy(seasons = normalizedSeasons)
        _state.update { current -> current.copy(previewObj = preparedDetail) }
        setSeasons(values = normalizedSeasons)
        updateDetailChannel()
    }

    /**
     * Always resets selection to the first normalized season and its first episode; an empty list
     * clears the season, the episode and nextEpisode.
     */
    fun setSeasons(values: List<SeasonData>) {
        val normalizedSeasons = PreviewDetailSupport.normalizedSeasons(values)
        val firstSeason = normalizedSeasons.firstOrNull()
        val firstEpisode = firstSeason?.episodes?.firstOrNull()
        _state.update { current ->
            current.copy(
                selectedSeason = firstSeason,
                selectedEpisode = firstEpisode,
                seasons = normalizedSeasons,
                nextEpisode = PreviewDetailSupport.nextEpisode(
                    selectedEpisode = firstEpisode,
                    seasons = normalizedSeasons
                )
            )
        }
    }

    /**
     * The season is not checked against seasons; nextEpisode is computed inside update from
     * current.seasons, so it uses the list in effect at that moment.
     */
    fun setSelectedSeason(season: SeasonData?) {
        val firstEpisode = season?.episodes?.firstOrNull()
        _state.update { current ->
            current.copy(
                selectedSeason = season,
                selectedEpisode = firstEpisode,
                nextEpisode = PreviewDetailSupport.nextEpisode(
                    selectedEpisode = firstEpisode,
                    seasons = current.seasons
                )
            )
        }
    }

    /**
     * A season number that matches nothing selects a null season and therefore a null episode.
     */
    fun updateSelectedSeason(seasonNumber: String) {
        setSelectedSeason(season = seasons.firstOrNull { season ->
            season.seasonNumber == seasonNumber
        })
    }

    fun setSelectedEpisode(episode: EpisodeData?) {
        _state.update { current ->
            current.copy(
                selectedEpisode = episode,
                nextEpisode = PreviewDetailSupport.nextEpisode(
                    selectedEpisode = episode,
                    seasons = current.seasons
                )
            )
        }
    }

    /**
     * Computes the next episode from the current selection without storing it.
     */
    fun checkNextEpisode(): EpisodeData? =
        PreviewDetailSupport.nextEpisode(
            selectedEpisode = selectedEpisode,
            seasons = seasons
        )

    fun setShowSeasons(value: Boolean) = _state.update { current -> current.copy(showSeasons = value) }

    /**
     * Returns false without a detail. A series with a target episode plays that episode; every
     * other case, including a series with no episodes, starts playback from the detail alone.
     */
    suspend fun playPrimaryAction(): Boolean {
        val detail = previewObj ?: return false
        val targetEpisode = primaryActionEpisode
        return if (isSeries && targetEpisode != null) {
            playerManager.startPlayback(
                episode = targetEpisode,
                detail = detail
            )
        } else {
            playerManager.startPlayback(
                detail = detail
            )
        }
    }

    /**
     * Recomputes continue-watching matches for the current detail and seasons on the calling
     * thread, leaving the selected season and episode as they are.
     */
    fun refreshContinueWatchingState() {
        val snapshot = _state.value
        val detail = snapshot.previewObj ?: return
        val sourceChannel = snapshot.currentChannel ?: return
        applyContinueWatchingMatch(
            playerManager.matchContinueWatching(
                detail = detail,
                seasons = snapshot.seasons,
                source = sourceChannel
            )
        )
    }

    /**
     * Cancelling makes every waiting caller's await throw CancellationException; clearing the map
     * first means their finally blocks find no matching entry to remove.
     */
    fun invalidateDetailCache() {
        detailTasks.values.forEach { task -> task.cancel() }
        detailTasks.clear()
        detailCache.reset()
    }

    fun resetStore() {
        _state.value = State()
        invalidateDetailCache()
    }

    fun shouldLoadProviderMovieDetail(channel: Channel, base: ContentDetail): Boolean =
        PreviewDetailSupport.shouldLoadProviderMovieDetail(channel = channel, base = base)

    /**
     * Unlike setPreview, selection here follows the continue-watching match so the screen opens on
     * the episode to resume.
     */
    private suspend fun applyPreparedDetail(detail: ContentDetail, source: Channel) {
        val normalizedSeasons = PreviewDetailSupport.normalizedSeasons(detail.seasons.orEmpty())
        // Matching runs on Dispatchers.Default, off the main dispatcher the scope uses.
        val continueMatchResult = withContext(Dispatchers.Default) {
            playerManager.matchContinueWatching(
                detail = detail,
                seasons = normalizedSeasons,
                source = source
            )
        }
        // A continue URL that maps to no known season and episode yields null, which leads to the
        // first-episode fallback below.
        val restoredMatch = continueMatchResult.continueEpisodeStreamURL
            ?.let { streamURL -> PreviewDetailSupport.seasonAndEpisode(
                streamURL = streamURL,
                seasons = normalizedSeasons
            ) }
        val (selectedSeason, selectedEpisode) = restoredMatch
            ?: Pair(normalizedSeasons.firstOrNull(), normalizedSeasons.firstOrNull()?.episodes?.firstOrNull())

        _state.update { current ->
            current.copy(
                previewObj = detail.copy(seasons = normalizedSeasons),
                selectedSeason = selectedSeason,
                selectedEpisode = selectedEpisode,
                seasons = normalizedSeasons,
                nextEpisode = PreviewDetailSupport.nextEpisode(
                    selectedEpisode = selectedEpisode,
                    seasons = normalizedSeasons
                )
            )
        }
        // This is a second, separate update, so a collector can observe the new detail before its
        // continue-watching fields are set.
        applyContinueWatchingMatch(continueMatchResult)
        // Runs last so detailChannel is built from the previewObj just stored.
        updateDetailChannel()
    }

    private fun updateDetailChannel() {
        _state.update { current ->
            current.copy(
                detailChannel = PreviewDetailSupport.buildDetailChannel(
                    currentChannel = current.currentChannel,
                    previewObj = current.previewObj
                )
            )
        }
    }

    /**
     * isContinue is true when a movie match exists or a continue episode URL is set.
     */
    private fun applyContinueWatchingMatch(result: ContinueWatchingMatcher.Result) {
        _state.update { current ->
            current.copy(
                movieContinueWatching = result.movieMatch,
                episodeContinueWatchingByURL = result.episodeMatchesByURL,
                continueEpisodeStreamURL = result.continueEpisodeStreamURL,
                isContinue = result.movieMatch != null || result.continueEpisodeStreamURL != null
            )
        }
    }

    private suspend fun buildDetail(channel: Channel): ContentDetail? {
        // The key includes the selected playlist ID, so the same channel under different playlists
        // is cached separately.
        val playlistID = playlistManager.get().selectedPlaylistId
        val key = PreviewDetailSupport.detailCacheKey(
            playlistId = playlistID,
            channel = channel
        )
        // A cache hit returns at once without starting or joining a load.
        detailCache.value(key)?.let { cached ->
            detailCache.touch(key = key)
            return cached
        }

        val active = detailTasks[key]
        // A joining caller only awaits; caching the result is left to the caller that created the
        // task.
        if (active != null) return active.await()

        val task = scope.async {
            loadDetail(channel = channel)
        }
        // Registered before awaiting, so callers arriving during the load find and join it.
        detailTasks[key] = task
        return try {
            task.await().also { loaded ->
                if (loaded != null) {
                    detailCache.insert(key = key, value = loaded)
                }
            }
        } finally {
            // The identity check stops this caller from removing a different task registered under
            // the same key after invalidateDetailCache cleared the map.
            if (detailTasks[key] === task) {
                detailTasks.remove(key = key)
            }
        }
    }

    /**
     * Order: provider detail, then the content API by name, then the base detail; a value is
     * returned on every non-cancelled path.
     */
    private suspend fun loadDetail(channel: Channel): ContentDetail {
        val base = PreviewDetailSupport.baseDetail(channel)
        val providerDetail = providerDetail(channel = channel, base = base)
        if (providerDetail != null) return providerDetail
        // A null or empty name skips the API and returns the base detail.
        val name = channel.name?.takeIf { it.isNotEmpty() } ?: return base
        // Cancellation propagates; any other failure falls back to the base detail.
        val fetched = try {
            contentApi.fetchDetail(
                name = name,
                type = PreviewDetailSupport.normalizeType(channel.streamType),
                lang = device.language,
                tmdbId = channel.tmdbId
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A failed call or a response without a detail both fall back to base.
        val tmdbDetail = fetched?.detail ?: return base
        val merged = base.applyTmdb(detail = tmdbDetail)
        // The response's tmdbId is preferred over the merged one, and TMDB season metadata is
        // merged into the existing seasons rather than replacing them.
        return merged.copy(
            tmdbId = fetched.tmdbId ?: merged.tmdbId,
            seasons = PreviewDetailSupport.mergeSeasonMetadata(
                base = merged.seasons,
                tmdbSeasonsDetail = tmdbDetail.seasonsDetail
            )
        )
    }

    /**
     * Runs only for an Xtream playlist that has a raw URL, with a channel that has a stream ID;
     * otherwise it returns null and loadDetail moves on.
     */
    private suspend fun providerDetail(channel: Channel, base: ContentDetail): ContentDetail? {
        val playlist = playlistManager.get().selectedPlaylist ?: return null
        val baseURL = playlist.rawURL
        val streamID = channel.streamId
        if (!playlist.isXtream || baseURL.isNullOrEmpty() || streamID.isNullOrEmpty()) return null

        val shouldLoadMovie = PreviewDetailSupport.shouldLoadProviderMovieDetail(
            channel = channel,
            base = base
        )
        // Series info is loaded only when the base detail has no seasons yet.
        val needsSeries = PreviewDetailSupport.isSeriesType(channel.streamType) && base.seasons.isNullOrEmpty()
        if (!shouldLoadMovie && !needsSeries) return null

        // The parser is created per call from the current playlist settings and must be
        // initialized before any info request.
        val parser = parserFactory.xtream(
            rawURL = baseURL,
            lang = device.language,
            seasonName = playlistManager.get().seasonName
        )
        // Cancellation propagates; any other failure yields no provider detail.
        val details = try {
            parser.initialize()
            if (shouldLoadMovie) {
                parser.getMovieInfo(movieId = streamID, withAPI = true)
            } else {
                parser.getSeriesInfo(seriesId = streamID, withAPI = true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The elvis covers both a swallowed exception and a parser that returns null.
            null
        } ?: return null
        // The provider result is combined with the base detail, which is passed as the fallback.
        return PreviewDetailSupport.mergeDetail(
            detail = details,
            fallback = base
        )
    }
}
