/*
 * Holds the player's shared state as one immutable State value in a StateFlow, and keeps the
 * continue-watching lists in a second flow. Read-only getters mirror each State field, and the
 * derived flags combine the session with the lifecycle. Writers go through update, which swaps in
 * a whole new copy. setContinueWatching replaces both lists and rebuilds the two lookup indexes
 * that the progress queries and the matcher read. closePlayer saves progress first, then stops the
 * engine, then clears the session fields and bookkeeping; resetPlayer also clears what is playing
 * and the live selection.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.models.TrackPickerKind
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.models.playback.PlaybackControlBindings
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.models.playback.PlaybackSession
import com.talvalor.opus.media.player.models.playback.PlaybackTrackOption
import com.talvalor.opus.media.player.models.playback.PlaybackTransportState
import com.talvalor.opus.media.player.services.api.ContinueWatchingApi
import com.talvalor.opus.media.player.services.api.RecentlyWatchedApi
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.auth.LimitManager
import com.talvalor.opus.media.player.stores.content.ContinueWatchingIndex
import com.talvalor.opus.media.player.stores.content.ContinueWatchingMatcher
import com.talvalor.opus.media.player.stores.content.HomeManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.support.NavigationBridge
import com.talvalor.opus.media.player.stores.support.PaywallManager
import dagger.Lazy
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared player state: the current playback session, its lifecycle and
 * controls, and the continue-watching stores (raw and lean) with their
 * lookup indexes.
 */
@Singleton
class PlayerManager @Inject constructor(
    internal val continueWatchingApi: ContinueWatchingApi,
    internal val recentlyWatchedApi: RecentlyWatchedApi,
    internal val limitManager: Lazy<LimitManager>,
    internal val paywallManager: Lazy<PaywallManager>,
    internal val zapManager: Lazy<ZapManager>,
    internal val previewPlayerManager: Lazy<PreviewPlayerManager>,
    internal val previewManager: Lazy<PreviewManager>,
    internal val homeManager: Lazy<HomeManager>,
    internal val playlistManager: Lazy<PlaylistManager>,
    internal val authManager: Lazy<AuthManager>,
    internal val engineController: Lazy<PlaybackEngineController>,
    internal val navigation: NavigationBridge,
    internal val strings: AppStrings,
) {

    companion object {
        /**
         * Given in seconds, unlike the throttle below, which is in milliseconds.
         */
        const val CONTINUE_WATCHING_MINIMUM_PLAYBACK_SECONDS = 5.0
        /**
         * shouldShowNextEpisodePrompt compares this directly with `position`, so there `position`
         * is read as a fraction of the item rather than as seconds: 0.985 passes and 0.97 does
         * not.
         */
        const val NEXT_EPISODE_PROMPT_PROGRESS = 0.98
        /**
         * Equals 60 × 1000 = 60,000 ms, or one minute, kept as a Long to match millisecond
         * timestamps.
         */
        const val CONTINUE_WATCHING_PUSH_THROTTLE_MS = 60L * 1000L
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs work at once when the caller is already on the main thread, instead of re-posting it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Internal so that code in this module can write it; outside callers only see the read-only
     * `state` view.
     */
    internal val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Kept apart from State so that replacing the continue-watching lists does not emit a new
     * player state.
     */
    private val _continueWatching = MutableStateFlow(ContinueWatchingState())
    val continueWatching: StateFlow<ContinueWatchingState> = _continueWatching.asStateFlow()

    /**
     * Both indexes start empty, so every progress lookup returns null until setContinueWatching is
     * first called.
     */
    internal var continueWatchingRawIndex: ContinueWatchingIndex = ContinueWatchingIndex(emptyList())
    internal var continueWatchingLeanIndex: ContinueWatchingIndex = ContinueWatchingIndex(emptyList())

    internal var pendingInitialSubtitleAction: InitialSubtitleAction? = null
    internal var didResolveInitialSubtitleAction: Boolean = false
    /**
     * Starts true and is set back to true by closePlayer, so each new session begins with the
     * initial audio action pending.
     */
    internal var pendingInitialAudioAction: Boolean = true
    /**
     * closePlayer uses this ID to tell the engine which playback to stop; while it is null, no
     * stop call is made.
     */
    internal var activeSessionID: UUID? = null
    /**
     * Cleared by both cancelPlaybackRequest and closePlayer, so a request that was abandoned
     * cannot fire it later.
     */
    internal var onSessionActivatedCallback: ((UUID, UUID) -> Unit)? = null
    internal var lastContinueWatchingPushAtMs: Long? = null
    internal var continueWatchingSaveJob: Job? = null
    internal val continueWatchingCleanupIDsByPlaylist: HashMap<String, MutableSet<String>> = HashMap()
    internal var episodeAdvanceSourceSessionID: UUID? = null
    internal var recentlyWatchedRequestID: UUID? = null
    internal var playbackBindings: PlaybackControlBindings? = null

    // ── Live mirrors of the current state
    val playingVideo: ContentDetail? get() = state.value.playingVideo
    /**
     * Each getter reads state.value at the moment it is called, so two reads in a row may come
     * from different states.
     */
    val currentPosition: Double get() = state.value.currentPosition
    val position: Double get() = state.value.position
    val duration: Double get() = state.value.duration
    val isSeekable: Boolean get() = state.value.isSeekable
    val subtitleOptions: List<PlaybackTrackOption> get() = state.value.subtitleOptions
    val audioOptions: List<PlaybackTrackOption> get() = state.value.audioOptions
    val selectedSubtitleOptionID: String? get() = state.value.selectedSubtitleOptionID
    val selectedAudioOptionID: String? get() = state.value.selectedAudioOptionID
    val selectedLive: Channel? get() = state.value.selectedLive
    val recordsCurrentLivePlayback: Boolean get() = state.value.recordsCurrentLivePlayback
    val controlsActivityID: Int get() = state.value.controlsActivityID

    // ── Playback session model
    val playbackSession: PlaybackSession? get() = state.value.playbackSession
    val playbackLifecycleState: PlaybackLifecycleState get() = state.value.playbackLifecycleState
    val interactionState: InteractionState get() = state.value.interactionState
    val videoResolutionLabel: String? get() = state.value.videoResolutionLabel
    val videoFrameRateLabel: String? get() = state.value.videoFrameRateLabel
    val activeRequestID: UUID? get() = state.value.activeRequestID

    // ── Continue-watching item stores: raw backs watchedProgress, lean backs
    // continueWatchingProgress.
    val continueWatchingRaw: List<ContinueWatchingItem> get() = continueWatching.value.raw
    val continueWatchingLean: List<ContinueWatchingItem> get() = continueWatching.value.lean

    // Derived convenience flags — never independently mutable.
    val isPaused: Boolean get() = playbackLifecycleState.isPaused
    val showControls: Boolean get() = interactionState.isControlsVisible
    val activePicker: TrackPickerKind? get() = interactionState.activePicker
    val isLoadingOverlayVisible: Boolean get() = playbackLifecycleState.isLoadingOverlayVisible
    val errorMessage: String? get() = playbackLifecycleState.errorMessage

    /**
     * The session's next episode, only when it has a playable URL.
     */
    val nextEpisode: EpisodeData?
        get() = playbackSession?.seriesContext?.nextEpisode
            ?.takeIf { playbackURL(it.streamUrl) != null }

    /**
     * Evaluates nextEpisode again on each call, including the playbackURL check on its stream URL.
     */
    val hasNextEpisode: Boolean get() = nextEpisode != null

    /**
     * Needs an Active lifecycle whose sessionID matches the current session, a series, a playable
     * next episode, a finite positive duration and a finite position. For example, a position of
     * 0.99 passes, but a NaN duration or a lifecycle left over from an older session gives false.
     */
    val shouldShowNextEpisodePrompt: Boolean
        get() {
            val session = playbackSession ?: return false
            val lifecycle = playbackLifecycleState as? PlaybackLifecycleState.Active ?: return false
            return session.contentKind == PlaybackContentKind.SERIES &&
                hasNextEpisode &&
                duration.isFinite() &&
                duration > 0.0 &&
                position.isFinite() &&
                position >= NEXT_EPISODE_PROMPT_PROGRESS &&
                lifecycle.sessionID == session.sessionID
        }

    /**
     * True only when a series ended with no playable next episode; an episode that exists but has
     * no playable URL also counts as having none.
     */
    val shouldCloseSeriesAfterPlaybackEnds: Boolean
        get() {
            val session = playbackSession ?: return false
            val lifecycle = playbackLifecycleState as? PlaybackLifecycleState.Active ?: return false
            return session.contentKind == PlaybackContentKind.SERIES && nextEpisode == null &&
                lifecycle.transport == PlaybackTransportState.Ended &&
                lifecycle.sessionID == session.sessionID
        }

    /**
     * MutableStateFlow.update can run `transform` more than once when writers race, so the
     * transform must be free of side effects.
     */
    internal fun update(transform: (State) -> State) {
        mutableState.update(transform)
    }

    internal fun setPlaybackSession(session: PlaybackSession?) {
        update { it.copy(playbackSession = session) }
    }

    /**
     * The preview refresh comes last so that it sees both rebuilt indexes and the new lists
     * together.
     */
    fun setContinueWatching(raw: List<ContinueWatchingItem>, lean: List<ContinueWatchingItem>) {
        _continueWatching.value = ContinueWatchingState(raw, lean)
        continueWatchingRawIndex = ContinueWatchingIndex(raw)
        continueWatchingLeanIndex = ContinueWatchingIndex(lean)
        previewManager.get().refreshContinueWatchingState()
    }

    /**
     * Looks in the lean store; returns null when no item matches or the matched item has no
     * normalized progress.
     */
    fun continueWatchingProgress(
        streamURL: String?,
        streamId: String?,
        streamType: String?,
    ): Double? = continueWatchingLeanIndex.matchedItem(streamURL, streamId, streamType)?.normalizedProgress

    /**
     * Same lookup as continueWatchingProgress, but against the raw store.
     */
    fun watchedProgress(
        streamURL: String?,
        streamId: String?,
        streamType: String?,
    ): Double? = continueWatchingRawIndex.matchedItem(streamURL, streamId, streamType)?.normalizedProgress

    /** Matches an opening detail against the continue-watching indexes; see [ContinueWatchingMatcher]. */
    fun matchContinueWatching(
        detail: ContentDetail,
        seasons: List<SeasonData>,
        source: Channel,
    ): ContinueWatchingMatcher.Result =
        ContinueWatchingMatcher.match(
            detail = detail,
            seasons = seasons,
            source = source,
            rawIndex = continueWatchingRawIndex,
            leanIndex = continueWatchingLeanIndex,
        )

    /** Persists the current progress, stops the engine and clears the session state. */
    fun closePlayer() {
        // Must run first, while the session, position and duration are still in state; the update
        // below sets them back to zero.
        persistCurrentPlaybackState(refreshAfterSave = true)
        // Drops the activation callback and turns an Opening lifecycle into Idle, before the full
        // reset below.
        cancelPlaybackRequest()
        limitManager.get().setIsWatching(false)
        // Reads activeSessionID here, before it is set to null further down.
        activeSessionID?.let { engineController.get().stopPlayback(it) }
        // Leaves playingVideo, selectedLive, recordsCurrentLivePlayback and controlsActivityID
        // unchanged; only resetPlayer clears those.
        update {
            it.copy(
                currentPosition = 0.0,
                position = 0.0,
                duration = 0.0,
                isSeekable = false,
                subtitleOptions = emptyList(),
                audioOptions = emptyList(),
                selectedSubtitleOptionID = null,
                selectedAudioOptionID = null,
                playbackSession = null,
                playbackLifecycleState = PlaybackLifecycleState.Idle,
                interactionState = InteractionState.Hidden,
                videoResolutionLabel = null,
                videoFrameRateLabel = null,
                activeRequestID = null,
            )
        }
        // Resets the bookkeeping that lives outside State. didResolveInitialSubtitleAction and the
        // playlist cleanup map are left as they are.
        playbackBindings = null
        onSessionActivatedCallback = null
        activeSessionID = null
        pendingInitialSubtitleAction = null
        pendingInitialAudioAction = true
        lastContinueWatchingPushAtMs = null
        episodeAdvanceSourceSessionID = null
        recentlyWatchedRequestID = null
    }

    /**
     * Only an Opening lifecycle becomes Idle. Active, Idle or any other state is kept, so
     * cancelling after activation changes nothing but the callback.
     */
    fun cancelPlaybackRequest() {
        onSessionActivatedCallback = null
        update { current ->
            val lifecycle = current.playbackLifecycleState
            current.copy(
                playbackLifecycleState = if (lifecycle is PlaybackLifecycleState.Opening) {
                    PlaybackLifecycleState.Idle
                } else {
                    lifecycle
                },
            )
        }
    }

    /**
     * Performs the full closePlayer teardown, then returns the remaining fields to their State
     * defaults.
     */
    fun resetPlayer() {
        closePlayer()
        update { it.copy(playingVideo = null, selectedLive = null, recordsCurrentLivePlayback = true, controlsActivityID = 0) }
    }

    /**
     * Both lists default to empty, matching the empty indexes that exist before the first
     * setContinueWatching.
     */
    data class ContinueWatchingState(
        val raw: List<ContinueWatchingItem> = emptyList(),
        val lean: List<ContinueWatchingItem> = emptyList(),
    )

    /**
     * Player-related fields of the shared state.
     */
    data class State(
        val playingVideo: ContentDetail? = null,
        val currentPosition: Double = 0.0,
        val position: Double = 0.0,
        val duration: Double = 0.0,
        val isSeekable: Boolean = false,
        val subtitleOptions: List<PlaybackTrackOption> = emptyList(),
        val audioOptions: List<PlaybackTrackOption> = emptyList(),
        val selectedSubtitleOptionID: String? = null,
        val selectedAudioOptionID: String? = null,
        val selectedLive: Channel? = null,
        val recordsCurrentLivePlayback: Boolean = true,
        val controlsActivityID: Int = 0,
        val playbackSession: PlaybackSession? = null,
        val playbackLifecycleState: PlaybackLifecycleState = PlaybackLifecycleState.Idle,
        val interactionState: InteractionState = InteractionState.Hidden,
        val videoResolutionLabel: String? = null,
        val videoFrameRateLabel: String? = null,
        val activeRequestID: UUID? = null,
    )
}
