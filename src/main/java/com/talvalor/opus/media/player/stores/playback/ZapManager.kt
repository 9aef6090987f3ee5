/*
 * Handles live channel zapping. It works out the previous and next channels, either from the live
 * channel's category (fetched through ContentApi and cached for one category per selected
 * playlist) or from the favorites. It publishes them as ZapState and prefetches their logos.
 * zapChannel selects the channel at once and starts playback after a delay, which a newer zap
 * cancels, while the live-info chrome is shown and auto-hidden only once playback is playing. The
 * cache is dropped whenever the selected playlist changes, and every job runs on one main-thread
 * scope that prepareForLivePlayback and reset cancel.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.core.ImagePrefetcher
import com.talvalor.opus.media.player.core.network.ApiError
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.models.playback.PlaybackTransportState
import com.talvalor.opus.media.player.services.api.ContentApi
import com.talvalor.opus.media.player.stores.content.CategoryManager
import com.talvalor.opus.media.player.stores.content.FavoriteManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Live zapping, neighbor prefetch, and live-info chrome ownership. */
@Singleton
class ZapManager @Inject constructor(
    private val imagePrefetcher: ImagePrefetcher,
    private val contentApi: ContentApi,
    private val playerManager: dagger.Lazy<PlayerManager>,
    private val playlistManager: dagger.Lazy<PlaylistManager>,
    private val categoryManager: dagger.Lazy<CategoryManager>,
    private val favoriteManager: dagger.Lazy<FavoriteManager>
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its sibling jobs.
     * Main.immediate runs launched code on the main thread, starting at once when the caller is
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _zap = MutableStateFlow(ZapState())
    val zap: StateFlow<ZapState> = _zap.asStateFlow()

    /** Whether [getNextAndPrev] walks categories or favorites. */
    var zapScope = ZapScope.CATEGORY

    /**
     * Holds a single category, valid only together with cachedPlaylistId.
     */
    private var cachedCategory: Category? = null
    private var cachedPlaylistId: String? = null

    /**
     * Each slot holds at most one job, and a new launch cancels the job it replaces.
     */
    private var zapJob: Job? = null
    private var neighborsJob: Job? = null
    private var infoJob: Job? = null

    // Zap API --------------------------------------------------------------

    /**
     * Resolve previous/next for [live]'s scope (category or favorites) from
     * the current playlist. Reuses the last fetched category for the same
     * playlist and fetches it otherwise. Publishes the result to [zap] only
     * when the playlist hasn't switched meanwhile; otherwise returns the
     * state seen at the start.
     */
    suspend fun getNextAndPrev(live: Channel): ZapState {
        // Runs before reading _zap, so after a playlist switch previousState is the empty
        // ZapState, not stale neighbors.
        invalidateCachedStateIfNeeded()
        val previousState = _zap.value
        val playlistId = playlistManager.get().selectedPlaylistId
        val channels = when (zapScope) {
            // A channel without a categoryId ends here without any fetch.
            ZapScope.CATEGORY -> categoryChannels(live.categoryId ?: return previousState, playlistId)
            ZapScope.FAVORITES -> favoriteLiveChannels()
        }
        if (channels.isNullOrEmpty()) return previousState
        // Neighbors do not wrap around. With index 0, previous is getOrNull(-1) = null and next is
        // channels[1]; the last channel gets next = null.
        val index = channelIndex(live, channels) ?: return previousState
        val state = ZapState(
            previous = channels.getOrNull(index - 1),
            next = channels.getOrNull(index + 1)
        )
        // The category fetch can suspend, so the playlist is checked again before anything is
        // published.
        if (playlistId != playlistManager.get().selectedPlaylistId) return previousState
        _zap.value = state
        prefetchLogos(state)
        return state
    }

    /** Zap the top player to [live]: paint it over instantly, refresh neighbors,
     *  and after [ZAP_COMMIT_DELAY_MS] start playback (a newer zap cancels the
     *  pending one). Enters the live player chrome for the zap. Without
     *  [withTimeout] playback starts at once. */
    fun zapChannel(live: Channel, withTimeout: Boolean = true) {
        zapJob?.cancel()
        val player = playerManager.get()

        // The direct path only calls setLiveFromZap: it neither shows the live info nor resolves
        // neighbors.
        if (!withTimeout) {
            player.setLiveFromZap(live)
            return
        }

        // Only selectedLive changes here, so the UI shows the channel while playback still runs
        // the old one.
        player.update { it.copy(selectedLive = live) }
        showLiveInfo(player.playbackSession?.sessionID)
        // The neighbor lookup is a child of zapJob, so a newer zap cancels it too.
        zapJob = scope.launch {
            // The neighbours load beside the delay, so a category fetch does not postpone the commit.
            launch { getNextAndPrev(live) }
            delay(ZAP_COMMIT_DELAY_MS)
            if (!isActive) return@launch
            // If the session already plays this channel, it is not restarted; only the hide timer
            // for the info shown above is armed.
            if (isCurrentPlayback(live)) {
                scheduleLiveInfoHideIfPlaybackStarted()
                return@launch
            }
            player.setLiveFromZap(live)
        }
    }

    /**
     * Uses its own job slot, so zapChannel never cancels it and it never cancels a pending zap.
     */
    fun primeNeighbors(live: Channel) {
        neighborsJob?.cancel()
        neighborsJob = scope.launch {
            getNextAndPrev(live)
        }
    }

    /** Drop any in-flight zap waits / neighbor resolution and clear the zap state. */
    fun prepareForLivePlayback() {
        zapJob?.cancel()
        zapJob = null
        neighborsJob?.cancel()
        neighborsJob = null
        invalidateCachedStateIfNeeded()
        _zap.value = ZapState()
    }

    // Live info chrome -------------------------------------------------------

    fun showLiveInfo(sessionID: java.util.UUID? = null) {
        val player = playerManager.get()
        // Falls back to the current session when the caller gives none; this stays null if there
        // is no session.
        val liveInfoSessionID = sessionID ?: player.playbackSession?.sessionID
        player.showLiveInfo(liveInfoSessionID)
        infoJob?.cancel()
        // When playback is not playing yet, no hide job is armed and the info stays until a later
        // call schedules one, for example after a zap commit.
        scheduleLiveInfoHideIfPlaybackStarted(liveInfoSessionID)
    }

    fun cancelLiveInfoHide() {
        infoJob?.cancel()
        infoJob = null
    }

    /** Auto-hide the live info only once playback is actually running. */
    fun scheduleLiveInfoHideIfPlaybackStarted(sessionID: java.util.UUID? = null) {
        val player = playerManager.get()
        // Both the LiveInfo interaction state and a playing transport are required; otherwise any
        // existing hide job is left as it is.
        if (player.interactionState != InteractionState.LiveInfo || !isPlaybackPlaying(sessionID)) return
        val liveInfoSessionID = sessionID ?: player.playbackSession?.sessionID
        infoJob?.cancel()
        infoJob = scope.launch {
            delay(LIVE_INFO_HIDE_DELAY_MS)
            if (!isActive) return@launch
            // Hides the session captured when the timer was scheduled, not whichever session is
            // current 7 s later.
            player.hideLiveInfo(liveInfoSessionID)
        }
    }

    // Housekeeping -----------------------------------------------------------

    fun reset() {
        zapJob?.cancel()
        neighborsJob?.cancel()
        infoJob?.cancel()
        zapJob = null
        neighborsJob = null
        infoJob = null
        _zap.value = ZapState()
        // Unlike prepareForLivePlayback, this also restores the category scope and forgets the
        // cached category.
        zapScope = ZapScope.CATEGORY
        cachedCategory = null
        cachedPlaylistId = null
    }

    // Internals --------------------------------------------------------------

    private fun prefetchLogos(state: ZapState) {
        // Missing or empty icon strings are dropped, so only real logo URLs reach the prefetcher.
        val urls = listOfNotNull(state.previous?.streamIcon, state.next?.streamIcon)
            .filter { it.isNotEmpty() }
        imagePrefetcher.prefetch(urls)
    }

    private fun invalidateCachedStateIfNeeded() {
        val playlistId = playlistManager.get().selectedPlaylistId
        // A null cachedPlaylistId and a null selected playlist compare equal, so this case clears
        // nothing.
        if (cachedPlaylistId == playlistId) return
        cachedPlaylistId = playlistId
        cachedCategory = null
        _zap.value = ZapState()
    }

    private fun isPlaybackPlaying(sessionID: java.util.UUID?): Boolean {
        val lifecycle = playerManager.get().playbackLifecycleState as? PlaybackLifecycleState.Active
            ?: return false
        if (lifecycle.transport != PlaybackTransportState.Playing) return false
        // A null sessionID accepts any playing session.
        return sessionID == null || lifecycle.sessionID == sessionID
    }

    private fun isCurrentPlayback(live: Channel): Boolean {
        // A live channel matches by id first, then by its streamUrl against the session's
        // canonicalURL. A channel without a streamUrl matches only by id.
        val session = playerManager.get().playbackSession ?: return false
        if (session.contentKind != PlaybackContentKind.LIVE) return false
        if (session.id == live.id) return true
        val url = live.streamUrl ?: return false
        return session.canonicalURL == url
    }

    private suspend fun categoryChannels(categoryId: String, playlistId: String?): List<Channel>? {
        cachedChannels(categoryId = categoryId, playlistId = playlistId)?.let { return it }

        // The category's objectId comes from the live categories in CategoryManager. An unknown
        // categoryId gives null without a request.
        val categoryDBId = categoryManager.get().lives
            .firstOrNull { it.categoryId == categoryId }?.objectId ?: return null
        val category = try {
            contentApi.pullChannels(categoryDBId, StreamType.LIVE.apiKey).data
        } catch (_: ApiError) {
            null
        }
        val channels = category?.channels?.takeIf { it.isNotEmpty() } ?: return null
        // A result fetched while the playlist switched is thrown away and is not cached.
        if (playlistId != playlistManager.get().selectedPlaylistId) return null
        cachedPlaylistId = playlistId
        cachedCategory = category
        return channels
    }

    private fun cachedChannels(categoryId: String, playlistId: String?): List<Channel>? {
        val category = cachedCategory ?: return null
        // A cache hit needs both the same playlist and the same categoryId, and an empty channel
        // list counts as a miss.
        if (cachedPlaylistId != playlistId || category.categoryId != categoryId) return null
        return category.channels?.takeIf { it.isNotEmpty() }
    }

    /**
     * Favorites are not cached and are converted to Channel on every call.
     */
    private fun favoriteLiveChannels(): List<Channel> =
        favoriteManager.get().lives.map { it.toChannel() }

    private fun channelIndex(live: Channel, channels: List<Channel>): Int? {
        // The URL comparison is used only when live has no streamId. A streamId that is not in the
        // list gives -1, which becomes null below.
        val index = live.streamId?.let { id ->
            channels.indexOfFirst { it.streamId == id }
        } ?: channels.indexOfFirst { it.streamUrl == live.streamUrl }
        return index.takeIf { it >= 0 }
    }

    private companion object {
        /**
         * A zap commits 1.5 s after the last channel change, and the live info hides 7 s after
         * playback is seen playing.
         */
        const val ZAP_COMMIT_DELAY_MS = 1500L
        const val LIVE_INFO_HIDE_DELAY_MS = 7000L
    }
}
