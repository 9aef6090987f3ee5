/*
 * Tracks which channels sit in the HOME and FAVORITE preview slots and drives the live preview
 * player, exposing everything through one immutable State held in a StateFlow. Movie and series
 * previews go through loadDetail, which fetches detail in a per-slot coroutine and then writes an
 * enriched channel into the slot. Live previews go through activateLivePreview and
 * startLivePreviewPlayback, which update state, set the audio flag on NavigationBridge and ask
 * PlayerManager to play. promoteLivePreview first checks the playback limit, then starts the
 * docked preview and only then switches it to fullscreen. demoteLivePreview, stopLivePreview and
 * reset undo these steps to different degrees.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.core.ImagePrefetcher
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.stores.auth.LimitManager
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.support.NavigationBridge
import com.talvalor.opus.media.player.stores.support.PaywallManager

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The collaborators are held as dagger.Lazy, so each one is only created on its first get() call.
 */
@Singleton
class PreviewPlayerManager @Inject constructor(
    private val imagePrefetcher: ImagePrefetcher,
    private val playerManagerProvider: dagger.Lazy<PlayerManager>,
    private val previewManagerProvider: dagger.Lazy<PreviewManager>,
    private val limitManagerProvider: dagger.Lazy<LimitManager>,
    private val paywallManagerProvider: dagger.Lazy<PaywallManager>,
    private val navigation: NavigationBridge,
) {
    private companion object {
        /**
         * Converts System.nanoTime values to milliseconds, e.g. 5_000_000_000 ns becomes 5000 ms.
         */
        const val NANOS_PER_MILLI = 1_000_000L
        /**
         * Raw streamType strings compared against Channel.streamType in getPreview and
         * isLiveCandidate.
         */
        const val STREAM_TYPE_SERIES = "series"
        const val STREAM_TYPE_MOVIES = "movies"
        const val STREAM_TYPE_LIVE = "live"
    }

    /**
     * SupervisorJob keeps a failing detail or playback coroutine from cancelling the others, and
     * every launched block runs on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Flows derived from the state that emit only when the specific field changes.
    val livePreviewPresentationFlow: StateFlow<LivePreviewPresentation> =
        _state.map { it.livePreviewPresentation }
            .stateIn(scope, SharingStarted.Eagerly, LivePreviewPresentation.DOCKED)
    /**
     * Initial values match the State defaults, and Eagerly keeps both flows collecting in scope
     * for the whole life of the singleton.
     */
    val isLivePreviewVisibleFlow: StateFlow<Boolean> =
        _state.map { it.isLivePreviewVisible }
            .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Monotonic milliseconds taken at the last demoteLivePreview call, not wall-clock time; it
     * stays 0 until the first demote.
     */
    var livePreviewLastDemoteTimeMs: Long = 0
        private set

    /**
     * Remembered from the last activation so resumeLivePreview restarts with the same scope;
     * stopLivePreview and reset set it back to CATEGORY.
     */
    private var livePreviewZapScope: ZapScope = ZapScope.CATEGORY

    /**
     * Holds at most one detail job per slot, because every new load or live start for a slot
     * cancels and removes the previous job first.
     */
    private val detailJobs: MutableMap<PreviewSlot, Job> = mutableMapOf()

    /**
     * The pending startPlayback coroutine; a new start cancels it, so only the latest request can
     * reach the player.
     */
    private var livePreviewPlaybackJob: Job? = null

    /**
     * Immutable snapshot: every change builds a copy and assigns it to _state, so collectors
     * always receive a complete value.
     */
    data class State(
        val previewType: StreamType = StreamType.LIVE,
        val slotPreviews: Map<PreviewSlot, Channel> = emptyMap(),
        val slotDetails: Map<PreviewSlot, ContentDetail> = emptyMap(),
        val livePreview: Channel? = null,
        val livePreviewPresentation: LivePreviewPresentation = LivePreviewPresentation.DOCKED,
        // Id of the live channel selected at the moment of the demote, used to
        // restore focus after going back to docked mode.
        val liveFocusRestoreID: String? = null,
        val loading: Boolean = false,
        val isLivePreviewVisible: Boolean = false
    ) {
        fun preview(slot: PreviewSlot): Channel? = slotPreviews[slot]

        fun detail(slot: PreviewSlot): ContentDetail? = slotDetails[slot]

        val homePreview: Channel?
            get() = slotPreviews[PreviewSlot.HOME]

        val favoritePreview: Channel?
            get() = slotPreviews[PreviewSlot.FAVORITE]

        val favoriteDetail: ContentDetail?
            get() = slotDetails[PreviewSlot.FAVORITE]
    }

    val livePreviewPresentation: LivePreviewPresentation get() = _state.value.livePreviewPresentation

    val isLivePreviewVisible: Boolean get() = _state.value.isLivePreviewVisible

    val livePreview: Channel? get() = _state.value.livePreview

    val homePreview: Channel? get() = _state.value.homePreview

    val favoritePreview: Channel? get() = _state.value.favoritePreview

    val favoriteDetail: ContentDetail? get() = _state.value.favoriteDetail

    fun preview(slot: PreviewSlot): Channel? = _state.value.preview(slot)

    val liveFocusRestoreID: String? get() = _state.value.liveFocusRestoreID

    /**
     * Requires a live session in the player, a selected live channel and a stored livePreview;
     * with no session the result is false.
     */
    fun isLivePreviewActive(): Boolean {
        val playerManager = playerManagerProvider.get()
        val session = playerManager.playbackSession ?: return false
        return session.contentKind == PlaybackContentKind.LIVE &&
            playerManager.selectedLive != null &&
            livePreview != null
    }

    /**
     * Loads the preview of the HOME slot: movies and series fetch the enriched
     * detail, live only occupies the slot, without detail.
     */
    fun getHomePreview(channel: Channel?) {
        getPreview(channel, PreviewSlot.HOME)
    }

    /**
     * Loads the preview of the FAVORITE slot: movies and series fetch the detail via
     * `PreviewManager.fetchDetail`, live only occupies the slot, without detail.
     */
    fun getFavoritePreview(channel: Channel?) {
        getPreview(channel, PreviewSlot.FAVORITE)
    }

    /**
     * A null channel, or a streamType other than the three handled strings, leaves state
     * unchanged.
     */
    fun getPreview(channel: Channel?, slot: PreviewSlot) {
        if (channel == null) return
        when (channel.streamType) {
            STREAM_TYPE_MOVIES, STREAM_TYPE_SERIES -> loadDetail(channel, slot)
            STREAM_TYPE_LIVE -> {
                cancelDetailTask(slot)
                // For a live HOME preview, any detail previously pushed to PreviewManager is
                // cleared so it does not show next to a live channel.
                if (slot == PreviewSlot.HOME) previewManagerProvider.get().setPreview(null)
                setSlot(slot, channel, null)
            }
        }
    }

    fun setHomeLivePreview(channel: Channel?) {
        setSlot(PreviewSlot.HOME, channel, null)
    }

    fun setFavoriteLivePreview(channel: Channel?) {
        setSlot(PreviewSlot.FAVORITE, channel, null)
    }

    /**
     * A null channel removes the slot's preview and a null detail removes its detail, so
     * setSlot(HOME, ch, null) stores ch and drops any old HOME detail.
     */
    private fun setSlot(slot: PreviewSlot, channel: Channel?, detail: ContentDetail?) {
        val current = _state.value
        val updatedPreviews = if (channel == null) {
            current.slotPreviews - slot
        } else {
            current.slotPreviews + (slot to channel)
        }
        val updatedDetails = if (detail == null) {
            current.slotDetails - slot
        } else {
            current.slotDetails + (slot to detail)
        }
        _state.value = current.copy(slotPreviews = updatedPreviews, slotDetails = updatedDetails)
    }

    /**
     * Clears the focus restore id, if there is one.
     */
    fun clearLiveFocusRestoreID() {
        // The guard avoids assigning a new state object when the id is already null.
        if (_state.value.liveFocusRestoreID != null) {
            _state.value = _state.value.copy(liveFocusRestoreID = null)
        }
    }

    /**
     * Stores the live channel in preview without starting a player.
     */
    fun setLivePreview(channel: Channel?) {
        _state.value = _state.value.copy(livePreview = channel)
    }

    fun startLivePreview(channel: Channel, zapScope: ZapScope = ZapScope.CATEGORY) {
        startLivePreview(channel, PreviewSlot.HOME, zapScope)
    }

    fun startFavoriteLivePreview(channel: Channel) {
        startLivePreview(channel, PreviewSlot.FAVORITE, ZapScope.FAVORITES)
    }

    /**
     * The default zap scope is FAVORITES for the FAVORITE slot and CATEGORY otherwise.
     */
    fun startLivePreview(channel: Channel, slot: PreviewSlot, zapScope: ZapScope = defaultZapScope(slot)) {
        if (!isLiveCandidate(channel)) return
        cancelDetailTask(slot)
        if (slot == PreviewSlot.HOME) previewManagerProvider.get().setPreview(null)
        // Starting always uses the docked presentation; fullscreen only comes from
        // promoteActiveLivePreview.
        activateLivePreview(channel, slot, LivePlaybackOptions.dockedPreview(zapScope = zapScope))
    }

    fun promoteLivePreview(channel: Channel, zapScope: ZapScope = ZapScope.CATEGORY) {
        promoteLivePreview(channel, PreviewSlot.HOME, zapScope)
    }

    fun promoteFavoriteLivePreview(channel: Channel) {
        promoteLivePreview(channel, PreviewSlot.FAVORITE, ZapScope.FAVORITES)
    }

    /**
     * Order matters: the limit is checked before anything starts, so a refused promote shows the
     * paywall and leaves the current preview untouched.
     */
    fun promoteLivePreview(channel: Channel, slot: PreviewSlot, zapScope: ZapScope = defaultZapScope(slot)) {
        if (!isLiveCandidate(channel)) return
        if (!gatePromoteForFreeLimit()) return
        startLivePreview(channel, slot, zapScope)
        promoteActiveLivePreview()
    }

    private fun defaultZapScope(slot: PreviewSlot): ZapScope {
        return if (slot == PreviewSlot.FAVORITE) ZapScope.FAVORITES else ZapScope.CATEGORY
    }

    /**
     * Returns true when playback is allowed; otherwise it presents the paywall with the
     * LIMIT_EXPIRED source and returns false.
     */
    private fun gatePromoteForFreeLimit(): Boolean {
        if (limitManagerProvider.get().canStartPlayback) return true
        paywallManagerProvider.get().present(source = PaywallManager.Source.LIMIT_EXPIRED)
        return false
    }

    private fun activateLivePreview(channel: Channel, slot: PreviewSlot, options: LivePlaybackOptions) {
        // The streamType is rewritten to StreamType.LIVE.rawValue, so a channel accepted with a
        // null or "live" type is stored in a single form.
        val normalizedChannel = channel.copy(streamType = StreamType.LIVE.rawValue)
        // A null zapScope in the options falls back to CATEGORY.
        livePreviewZapScope = options.zapScope ?: ZapScope.CATEGORY
        setLivePreview(normalizedChannel)
        setSlot(slot, normalizedChannel, null)
        startLivePreviewPlayback(normalizedChannel, options)
    }

    /**
     * Restarts playback only if the slot still holds a live candidate; otherwise it does nothing.
     */
    fun resumeLivePreview(slot: PreviewSlot = PreviewSlot.LIVE) {
        val channel = preview(slot)?.takeIf { isLiveCandidate(it) } ?: return
        startLivePreviewPlayback(channel, LivePlaybackOptions.dockedPreview(zapScope = livePreviewZapScope))
    }

    /**
     * Visibility is set before the limit check, so an exhausted limit still shows the preview
     * while no playback starts.
     */
    private fun startLivePreviewPlayback(channel: Channel, options: LivePlaybackOptions) {
        val channel = channel.copy(streamType = StreamType.LIVE.rawValue)
        setLivePreview(channel)

        _state.value = _state.value.copy(
            isLivePreviewVisible = true
        )

        // With no limit available the preview stays visible, but playback does not start.
        if (!limitManagerProvider.get().canStartPlayback) return

        val playerManager = playerManagerProvider.get()

        // The player context and audio flag are updated even when playback is already running, so
        // a repeated call still refreshes the options.
        playerManager.updateLivePlaybackContext(channel, options)
        navigation.setLivePreviewAudioActive(true)

        val session = playerManager.playbackSession
        // If the current live session already plays this channel id, the stream is not restarted.
        if (session?.id == channel.id && session.contentKind == PlaybackContentKind.LIVE) {
            return
        }

        livePreviewPlaybackJob?.cancel()
        livePreviewPlaybackJob = scope.launch {
            playerManager.startPlayback(channel, options)
        }
    }

    /**
     * Assumes a live preview was just started; the state becomes FULLSCREEN before the player is
     * told to promote.
     */
    private fun promoteActiveLivePreview() {
        _state.value = _state.value.copy(livePreviewPresentation = LivePreviewPresentation.FULLSCREEN)
        navigation.setLivePreviewAudioActive(true)

        playerManagerProvider.get().promoteCurrentLivePreviewPlayback()
    }

    fun demoteLivePreview() {
        // Recorded first, so the timestamp is set even if later steps read a player state that has
        // changed.
        livePreviewLastDemoteTimeMs = System.nanoTime() / NANOS_PER_MILLI
        val playerManager = playerManagerProvider.get()

        _state.value = _state.value.copy(
            livePreviewPresentation = LivePreviewPresentation.DOCKED,
            liveFocusRestoreID = null
        )

        val session = playerManager.playbackSession
        playerManager.hideLiveInfo(session?.sessionID)
        // Captures the id of the selected channel now; the focus restore is only
        // saved if the preview is still visible and docked.
        val selectedLiveId = playerManager.selectedLive?.id
        // The launched block rereads the state when it runs; if the preview has been hidden or
        // promoted again by then, no restore id is stored.
        scope.launch {
            val state = _state.value
            val isRelevant = state.isLivePreviewVisible &&
                state.livePreviewPresentation == LivePreviewPresentation.DOCKED
            if (!isRelevant) return@launch
            _state.value = state.copy(liveFocusRestoreID = selectedLiveId)
        }
    }

    /**
     * Only hides and docks the preview in state; unlike stopLivePreview it leaves the player, the
     * job and the audio flag alone.
     */
    fun endLivePreviewForNonLiveRequest() {
        _state.value = _state.value.copy(
            livePreviewPresentation = LivePreviewPresentation.DOCKED,
            isLivePreviewVisible = false
        )
    }

    /**
     * Cancels the pending start first, so a queued startPlayback cannot reopen the player after it
     * is closed below.
     */
    fun stopLivePreview() {
        livePreviewPlaybackJob?.cancel()
        livePreviewPlaybackJob = null

        _state.value = _state.value.copy(
            livePreviewPresentation = LivePreviewPresentation.DOCKED,
            isLivePreviewVisible = false
        )
        livePreviewZapScope = ZapScope.CATEGORY
        navigation.setLivePreviewAudioActive(false)

        val playerManager = playerManagerProvider.get()
        // The pending request is cancelled in every case, but the player is only closed when the
        // current session is live.
        playerManager.cancelPlaybackRequest()
        val session = playerManager.playbackSession
        if (session?.contentKind == PlaybackContentKind.LIVE) {
            playerManager.closePlayer()
        }
    }

    fun stopHomePlayer() {
        // Cancels the pending task of the HOME slot without touching the previewManager.
        cancelDetailTask(PreviewSlot.HOME)
    }

    /**
     * Cancels only the detail task of the HOME slot.
     */
    fun clearTimeouts() {
        cancelDetailTask(PreviewSlot.HOME)
    }

    // -- Private --

    private fun loadDetail(channel: Channel, slot: PreviewSlot) {
        // Cancelling first stops a slower earlier fetch from overwriting the slot with a stale
        // channel.
        cancelDetailTask(slot)

        // An existing preview stays visible while the new detail loads; the raw channel is only
        // written when the slot is empty.
        if (preview(slot) == null) {
            setSlot(slot, channel, null)
        }

        detailJobs[slot] = scope.launch {
            val detail = previewManagerProvider.get().fetchDetail(channel)
            // Checked after fetchDetail returns, so a load cancelled in the meantime changes
            // nothing.
            if (!isActive) return@launch

            if (detail != null) {
                prefetchImages(detail)
                if (!isActive) return@launch
                // PreviewManager is only updated for HOME, and not while the preview detail is
                // active in navigation.
                if (slot == PreviewSlot.HOME && !navigation.isPreviewDetailActive) {
                    previewManagerProvider.get().setPreview(detail)
                }
                // On success the slot holds both the enriched channel and its detail; on a null
                // detail it falls back to the plain channel with no detail.
                setSlot(slot, channel.enrichedFrom(detail), detail)
            } else {
                setSlot(slot, channel, null)
            }
        }
    }

    private fun prefetchImages(detail: ContentDetail) {
        // Null image fields are skipped, so a detail with no images passes an empty list.
        imagePrefetcher.prefetch(listOfNotNull(detail.logo, detail.backdrop, detail.image))
    }

    private fun cancelDetailTask(slot: PreviewSlot) {
        detailJobs.remove(slot)?.cancel()
    }

    /**
     * A null streamType also counts as live, so channels without a type can start a live preview.
     */
    private fun isLiveCandidate(channel: Channel): Boolean {
        val streamType = channel.streamType
        return streamType == null || streamType == STREAM_TYPE_LIVE || streamType == StreamType.LIVE.rawValue
    }

    /**
     * Clears all runtime state of the preview.
     */
    fun reset() {
        // Returns the state to its defaults, but unlike stopLivePreview it does not close the
        // player or change the audio flag.
        _state.value = State()
        livePreviewZapScope = ZapScope.CATEGORY
        livePreviewPlaybackJob?.cancel()
        livePreviewPlaybackJob = null
        // Every detail job is cancelled before the map is cleared, so no pending fetch can write
        // into the fresh state.
        for (job in detailJobs.values) {
            job.cancel()
        }
        detailJobs.clear()
    }
}
