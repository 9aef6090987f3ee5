/*
 * Turns PlayerManager state into two StateFlows for a player screen. Chrome carries controls,
 * track, title and episode data; Timeline carries position and scrub data. Each flow is filtered
 * with distinctUntilChanged, so frequent position ticks never rebuild Chrome. Input methods
 * forward to PlayerManager extension functions. Most of them are scoped to the current playback
 * session ID and do nothing when there is no session. Back input unwinds state one layer at a time
 * before it finally closes the player and leaves the full-screen route.
 */
package com.talvalor.opus.media.player.ui.player.ondemand

import androidx.compose.runtime.Immutable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.models.TrackPickerKind
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.models.playback.PlaybackTrackOption
import com.talvalor.opus.media.player.stores.playback.PlaybackEngineController
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.advanceToNextEpisode
import com.talvalor.opus.media.player.stores.playback.seekBy
import com.talvalor.opus.media.player.stores.playback.seekTo
import com.talvalor.opus.media.player.stores.playback.selectAudioOption
import com.talvalor.opus.media.player.stores.playback.selectSubtitleOption
import com.talvalor.opus.media.player.stores.playback.togglePlayback
import com.talvalor.opus.media.player.stores.playback.beginScrubbing
import com.talvalor.opus.media.player.stores.playback.bumpControlsActivity
import com.talvalor.opus.media.player.stores.playback.cancelScrub
import com.talvalor.opus.media.player.stores.playback.closePicker
import com.talvalor.opus.media.player.stores.playback.commitScrub
import com.talvalor.opus.media.player.stores.playback.hideControls
import com.talvalor.opus.media.player.stores.playback.openPicker
import com.talvalor.opus.media.player.stores.playback.showControls
import com.talvalor.opus.media.player.stores.playback.updateSeekDelta
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import com.talvalor.opus.media.player.ui.player.shared.RemoteButtonAction
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OnDemandPlayerViewModel @Inject constructor(
    val playerManager: PlayerManager,
    val engineController: PlaybackEngineController,
    private val coordinator: NavigationCoordinator,
) : ViewModel() {

    companion object {
        /**
         * Step used for remote LEFT/RIGHT seeks while the controls are hidden: minus or plus 10
         * seconds of position.
         */
        const val SEEK_STEP_SECONDS = 10.0
        const val AUTO_HIDE_MS = 7000L
        /**
         * With WhileSubscribed, the upstream collection of both flows keeps running for 5 s after
         * the last collector leaves, then stops until a collector returns.
         */
        private const val STOP_TIMEOUT_MS = 5000L
    }

    /**
     * Data-class equality decides when chrome emits, so a new value reaches collectors only when
     * one of these fields differs.
     */
    @Immutable
    data class Chrome(
        val lifecycle: PlaybackLifecycleState,
        val interaction: InteractionState,
        val sessionID: UUID?,
        val contentKind: PlaybackContentKind?,
        val title: String,
        val metadataSubtitle: String?,
        val resolutionLabel: String?,
        val subtitleOptions: List<PlaybackTrackOption>,
        val audioOptions: List<PlaybackTrackOption>,
        val selectedSubtitleID: String?,
        val selectedAudioID: String?,
        val isPaused: Boolean,
        val nextEpisodeName: String?,
        val hasNextEpisode: Boolean,
        val showsNextEpisodePrompt: Boolean,
        val closesSeriesAfterEnd: Boolean,
        val controlsActivityID: Int,
    ) {
        /**
         * Entries whose id normalises to null ("off" or "-1") do not count, so a list holding only
         * an "off" entry reports false. Audio options count any entry.
         */
        val hasSubtitleOptions: Boolean get() = subtitleOptions.any { normalizedTrackID(it.id) != null }
        val hasAudioOptions: Boolean get() = audioOptions.isNotEmpty()

        /**
         * Hides a requested picker that has nothing to pick: SUBTITLES with only "off" entries
         * yields null even though the interaction state asks for it.
         */
        val activePicker: TrackPickerKind?
            get() = when (interaction.activePicker) {
                null -> null
                TrackPickerKind.SUBTITLES -> TrackPickerKind.SUBTITLES.takeIf { hasSubtitleOptions }
                TrackPickerKind.AUDIO -> TrackPickerKind.AUDIO.takeIf { hasAudioOptions }
            }
    }

    @Immutable
    data class Timeline(
        val currentPosition: Double,
        val duration: Double,
        val scrubDraft: Double?,
    ) {
        /**
         * A non-null draft means a scrub is in progress. For example, position 30.0 with draft
         * 95.0 displays 95.0 until the scrub is committed or cancelled.
         */
        val isScrubbing: Boolean get() = scrubDraft != null
        val displayPosition: Double get() = scrubDraft ?: currentPosition
    }

    /**
     * The mapper ignores the emitted value and rebuilds Chrome from state.value plus other
     * PlayerManager properties such as isPaused and nextEpisode. Changes to those properties show
     * up only when state next emits. The initial value is computed synchronously, so collectors
     * see a value at once.
     */
    val chrome: StateFlow<Chrome> =
        playerManager.state
            .map { chromeSnapshot() }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), chromeSnapshot())

    /**
     * Unlike chrome, this flow is built from the emitted state itself.
     */
    val timeline: StateFlow<Timeline> =
        playerManager.state
            .map { Timeline(it.currentPosition, it.duration, it.interactionState.scrubDraftPosition) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), timelineSnapshot())

    /**
     * The title falls back from the session title to the playing video's name, then to an empty
     * string. The selected track IDs are normalised, so "off" and "-1" become null.
     */
    internal fun chromeSnapshot(): Chrome {
        val s = playerManager.state.value
        return Chrome(
            lifecycle = s.playbackLifecycleState,
            interaction = s.interactionState,
            sessionID = s.playbackSession?.sessionID,
            contentKind = s.playbackSession?.contentKind,
            title = s.playbackSession?.title ?: s.playingVideo?.name ?: "",
            metadataSubtitle = s.playbackSession?.metadataSubtitle,
            resolutionLabel = s.videoResolutionLabel,
            subtitleOptions = s.subtitleOptions,
            audioOptions = s.audioOptions,
            selectedSubtitleID = normalizedTrackID(s.selectedSubtitleOptionID),
            selectedAudioID = normalizedTrackID(s.selectedAudioOptionID),
            isPaused = playerManager.isPaused,
            nextEpisodeName = playerManager.nextEpisode?.displayName,
            hasNextEpisode = playerManager.hasNextEpisode,
            showsNextEpisodePrompt = playerManager.shouldShowNextEpisodePrompt,
            closesSeriesAfterEnd = playerManager.shouldCloseSeriesAfterPlaybackEnds,
            controlsActivityID = s.controlsActivityID,
        )
    }

    private fun timelineSnapshot(): Timeline {
        val s = playerManager.state.value
        return Timeline(
            currentPosition = s.currentPosition,
            duration = s.duration,
            scrubDraft = s.interactionState.scrubDraftPosition,
        )
    }

    /**
     * Read from the manager on every access rather than from chrome. When it is null, each
     * session-scoped action below returns null without calling the manager.
     */
    private val sessionID: UUID?
        get() = playerManager.playbackSession?.sessionID

    fun showControls() = sessionID?.let { playerManager.showControls(it) }
    fun hideControls() = sessionID?.let { playerManager.hideControls(it) }
    fun bumpActivity() = playerManager.bumpControlsActivity()

    /**
     * Handles remote input while the controls are hidden. It returns true for every action, so no
     * remote press passes through. LEFT and RIGHT seek and reveal the controls, UP, DOWN and
     * SELECT only reveal them, and MENU goes through handleBack.
     */
    fun handleRemoteWhileHidden(action: RemoteButtonAction): Boolean {
        when (action) {
            RemoteButtonAction.LEFT -> seekByAndShow(-SEEK_STEP_SECONDS)
            RemoteButtonAction.RIGHT -> seekByAndShow(SEEK_STEP_SECONDS)
            RemoteButtonAction.UP,
            RemoteButtonAction.DOWN,
            RemoteButtonAction.SELECT,
            -> showControls()
            RemoteButtonAction.PLAY_PAUSE -> handlePlayPause()
            RemoteButtonAction.MENU -> handleBack()
        }
        return true
    }

    /**
     * Playback toggles only in the Active lifecycle state, but the controls are shown in any
     * state.
     */
    fun handlePlayPause() {
        if (playerManager.playbackLifecycleState is PlaybackLifecycleState.Active) {
            playerManager.togglePlayback()
        }
        showControls()
    }

    fun seekBy(delta: Double) = playerManager.seekBy(delta)

    /**
     * Outside the Active state the seek is skipped, but the controls are still revealed, so the
     * press is not silently dropped.
     */
    fun seekByAndShow(delta: Double) {
        if (playerManager.playbackLifecycleState !is PlaybackLifecycleState.Active) {
            showControls()
            return
        }
        playerManager.seekBy(delta)
        showControls()
    }

    fun togglePlayback() = playerManager.togglePlayback()
    fun startOver() = playerManager.seekTo(0.0)

    /**
     * Starts a scrub from the current position only once. A scrub already in progress keeps its
     * draft instead of snapping back to the playback position. Without a session this does
     * nothing.
     */
    fun beginScrubIfNeeded() {
        val id = sessionID ?: return
        if (!playerManager.interactionState.isScrubbing) {
            playerManager.beginScrubbing(id, playerManager.currentPosition)
        }
    }

    /**
     * Moves the scrub draft by delta. It reads no session ID, unlike commitScrub and cancelScrub.
     */
    fun scrubBy(delta: Double) = playerManager.updateSeekDelta(delta)
    fun commitScrub() = sessionID?.let { playerManager.commitScrub(it) }
    fun cancelScrub() = sessionID?.let { playerManager.cancelScrub(it) }
    fun openPicker(kind: TrackPickerKind) = sessionID?.let { playerManager.openPicker(it, kind) }
    fun closePicker() = sessionID?.let { playerManager.closePicker(it) }

    /**
     * A null optionID is passed through unchanged to the matching selector.
     */
    fun select(kind: TrackPickerKind, optionID: String?) {
        when (kind) {
            TrackPickerKind.SUBTITLES -> playerManager.selectSubtitleOption(optionID)
            TrackPickerKind.AUDIO -> playerManager.selectAudioOption(optionID)
        }
    }

    /**
     * The work runs in viewModelScope and ends when the view model is cleared.
     * CancellationException is rethrown so cancellation still propagates. Any other exception is
     * swallowed, and the player stays as it was.
     */
    fun playNextEpisode() {
        viewModelScope.launch {
            try {
                playerManager.advanceToNextEpisode()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failures are ignored on purpose.
            }
        }
    }

    /**
     * The order of checks decides which layer Back closes. A scrub is cancelled before an open
     * picker is closed, and both come before hiding the controls. For example, Back while
     * scrubbing with a picker open only cancels the scrub. The player closes only when none of
     * these apply.
     */
    fun handleBack() {
        val interaction = playerManager.interactionState
        when {
            interaction.isScrubbing -> cancelScrub()
            interaction.activePicker != null -> closePicker()
            interaction is InteractionState.Controls -> hideControls()
            else -> closeAndGoBack()
        }
    }

    /**
     * The player closes first. Then one full-screen route is popped if any remain on the path;
     * otherwise full-screen is dismissed entirely.
     */
    fun closeAndGoBack() {
        playerManager.closePlayer()
        if (!coordinator.isFullScreenPathEmpty) {
            coordinator.popFullScreenRoute()
        } else {
            coordinator.dismissFullScreen()
        }
    }

    /**
     * A LIVE session is left running. Otherwise closePlayer is skipped when there is no session
     * and the lifecycle is Idle.
     */
    fun cleanupIfNeeded() {
        if (playerManager.playbackSession?.contentKind == PlaybackContentKind.LIVE) return
        if (playerManager.playbackSession != null || playerManager.playbackLifecycleState != PlaybackLifecycleState.Idle) {
            playerManager.closePlayer()
        }
    }
}

/**
 * "off" and "-1" mean no track selected — normalise to null.
 */
fun normalizedTrackID(id: String?): String? =
    if (id == null || id == "off" || id == "-1") null else id
