/*
 * Runs one playback engine for the current request and turns its callbacks into transport,
 * progress, track and failure updates on PlayerManager. updatePlayback queues a request, and
 * startPlaybackIfPossible begins it only once a surface is attached. openEngine then picks or
 * creates an engine of the kind chosen by the opening policy, opens it, publishes a Waiting state,
 * and starts progress monitoring and the track sync. Engine state reaches handleEngineState
 * through observeEngineChanges. Errors, early ends and stalls found by the periodic watchdog go
 * through scheduleRecoveryAttempt. After a delay, that path tries the next engine kind or asks
 * PlayerManager to recover, and it fails the session once the recovery coordinator reports
 * exhaustion. All of this shares mutable flags and jobs launched on the main dispatcher.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.PlaybackBufferConfiguration
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.models.playback.PlaybackControlBindings
import com.talvalor.opus.media.player.models.playback.PlaybackFailure
import com.talvalor.opus.media.player.models.playback.PlaybackFailureStage
import com.talvalor.opus.media.player.models.playback.PlaybackIntent
import com.talvalor.opus.media.player.models.playback.PlaybackTrackOption
import com.talvalor.opus.media.player.models.playback.PlaybackTransportState
import com.talvalor.opus.media.player.models.playback.WaitingReason
import com.talvalor.opus.media.player.services.player.EngineOpenParams
import com.talvalor.opus.media.player.services.player.EngineState
import com.talvalor.opus.media.player.services.player.EngineTrack
import com.talvalor.opus.media.player.services.player.PlaybackOpeningPolicy
import com.talvalor.opus.media.player.services.player.PlayerEngine
import com.talvalor.opus.media.player.services.player.PlayerEngineFactory
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager

import dagger.Lazy

import java.awt.Canvas
import java.util.Locale
import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Owns playback-engine lifecycle and maps engine callbacks to PlayerManager. */
@Singleton
class PlaybackEngineController
    /**
     * PlayerManager, PlaylistManager and AuthManager are reached through dagger Lazy and resolved
     * with get() at each use, not at construction.
     */
    @Inject
    constructor(
        private val engineFactory: PlayerEngineFactory,
        private val playerManager: Lazy<PlayerManager>,
        private val playlistManager: Lazy<PlaylistManager>,
        private val authManager: Lazy<AuthManager>,
        private val strings: AppStrings,
    ) {
        // SupervisorJob keeps one failing child coroutine from cancelling the others;
        // Dispatchers.Main.immediate puts every launched job on the main thread, so the flags
        // below are read and written from one thread.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Holds the queued and current request, the user-paused flag and the intent; several
        // properties below only delegate to it.
        private val playbackLifecycle = PlayerPlaybackRequestLifecycle()

        // Recovery policy
        private val recoveryCoordinator = PlayerRecoveryCoordinator(PlayerRecoveryConfiguration.DEFAULT)
        // Chooses the engine kind and user agent and moves to another kind after an opening
        // failure; it is replaced with a fresh instance for each request without a recovery token.
        private var openingPolicy = PlaybackOpeningPolicy()

        // Core engine state
        private var engine: PlayerEngine? = null
        // The coroutine forwarding changes of the current engine; only one exists at a time.
        private var engineObservation: Job? = null
        private var container: Canvas? = null
        private var wantsVideoFill: Boolean = false
        private var progressJob: Job? = null
        private var bufferingResumeJob: Job? = null
        private var trackSyncJob: Job? = null
        private var recoveryJob: Job? = null
        // Request ID of the scheduled track sync, compared in scheduleTrackOptionsSync to skip
        // duplicate delayed syncs for the same request.
        internal var pendingTrackSyncRequestID: UUID? = null

        // Counted track syncs for the current open, compared with MAX_TRACK_SYNC_ATTEMPTS; reset
        // on a new request and on an engine fallback.
        private var trackSyncAttempt: Int = 0
        // Set on the first Playing event of an open; it separates a real end of stream from an
        // early one and is passed to the stall watchdog.
        private var didReportPlaybackStart: Boolean = false
        // Makes the initial seek one-shot per open; openEngine clears it.
        private var didApplyInitialSeek: Boolean = false
        // Set when an error arrives while the user has paused; play() consumes it and schedules
        // recovery instead of resuming the failed engine.
        private var needsRecoveryOnResume: Boolean = false
        // Guards against scheduling a second recovery while one is pending; a new request, stop,
        // playback start or the delayed job itself clears it.
        private var isRecoveryScheduled: Boolean = false
        // Read by the buffering-resume job so it does not nudge the engine after buffering has
        // ended.
        private var isCurrentlyBuffering: Boolean = false
        // Last formatted engine error, preferred over the fallback text in recoveryFailure; it is
        // kept across requests that carry a recovery token.
        private var lastPlaybackErrorMessage: String? = null

        internal val currentRequest: EnginePlaybackRequestState? get() = playbackLifecycle.currentRequest
        private val currentRequestID: UUID? get() = currentRequest?.requestID
        internal val currentSessionID: UUID? get() = currentRequest?.sessionID
        private var isUserPaused: Boolean
            get() = playbackLifecycle.isUserPaused
            set(value) { playbackLifecycle.isUserPaused = value }

        private var currentIntent: PlaybackIntent
            get() = playbackLifecycle.currentIntent
            set(value) { playbackLifecycle.currentIntent = value }

        // True when the engine reports seeking or the request supplies an expected duration.
        private val isSeekable: Boolean get() = engine?.isSeekable == true || currentRequest?.expectedDuration != null
        // Engine position in seconds, 0.0 with no engine.
        private val currentPlaybackSeconds: Double get() = normalizedSeconds(engine?.positionMs?.value ?: 0L)

        // startPlaybackIfPossible returns early without a container, so attaching a surface is
        // what starts a request queued before one existed. Monitoring restarts only if a request
        // is current.
        fun attachSurface(container: Canvas) {
            this.container = container
            engine?.attach(container)
            applyVideoFillIfNeeded()
            startPlaybackIfPossible()
            currentRequest?.let { startProgressMonitoring() }
        }

        // A detach for a canvas other than the attached one is ignored. The engine and request
        // stay in place; only the surface link, the user pause and the timed jobs are cleared.
        fun detachSurface(container: Canvas) {
            if (this.container !== container) return
            engine?.detach()
            this.container = null
            isUserPaused = false
            cancelTrackSync()
            cancelBufferingResume()
            stopProgressMonitoring()
        }

        fun setVideoFill(fill: Boolean) {
            wantsVideoFill = fill
            applyVideoFillIfNeeded()
        }

        // Nothing changes when the lifecycle declines to queue the request. Requests with a
        // recovery token keep the last error message, so a later failure can still report the
        // first error.
        fun updatePlayback(request: EnginePlaybackRequestState) {
            if (!playbackLifecycle.queue(request)) return
            didReportPlaybackStart = false
            needsRecoveryOnResume = false
            isRecoveryScheduled = false
            isCurrentlyBuffering = false
            if (request.recoveryToken == null) {
                lastPlaybackErrorMessage = null
            }
            cancelTrackSync()
            cancelBufferingResume()
            trackSyncAttempt = 0
            startPlaybackIfPossible()
        }

        // With a session ID, only a matching current session stops; null stops whatever is
        // playing. The session ID is captured before clear() empties currentRequest, because the
        // reset at the end still needs it.
        fun stopPlayback(sessionID: UUID? = null) {
            if (sessionID != null && currentRequest?.sessionID != sessionID) return
            val capturedSessionID = currentRequest?.sessionID
            playbackLifecycle.clear()
            didReportPlaybackStart = false
            needsRecoveryOnResume = false
            isRecoveryScheduled = false
            isCurrentlyBuffering = false
            lastPlaybackErrorMessage = null
            cancelTrackSync()
            cancelBufferingResume()
            recoveryJob?.cancel(); recoveryJob = null
            stopProgressMonitoring()
            recoveryCoordinator.resetProgressWatchdog()
            recoveryCoordinator.resetRecoveryAttempts()
            releaseEngine()
            capturedSessionID?.let { playerManager.get().resetPlaybackState(it) }
        }

        // A user pause wins over the engine; otherwise either the engine flag or its published
        // state counts as playing.
        fun isEffectivelyPlaying(sessionID: UUID): Boolean {
            if (currentRequest?.sessionID != sessionID) return false
            val engine = engine ?: return false
            return !isUserPaused && (engine.isPlaying || engine.state.value.isPlaying)
        }

        // previousSessionID is read before beginQueuedRequest replaces the current request, so
        // requiresPlayerLayerRecreation compares the old session with the new one.
        private fun startPlaybackIfPossible() {
            if (container == null) return

            val previousSessionID = currentSessionID
            val request = playbackLifecycle.beginQueuedRequest() ?: return

            // Only fresh requests reset the opening policy and recovery attempts, so engine
            // fallback and attempt counts carry over through recovery requests.
            if (request.recoveryToken == null) {
                openingPolicy = PlaybackOpeningPolicy()
                recoveryCoordinator.resetRecoveryAttempts()
                lastPlaybackErrorMessage = null
            }
            didReportPlaybackStart = false
            needsRecoveryOnResume = false
            isRecoveryScheduled = false
            isCurrentlyBuffering = false
            cancelBufferingResume()
            recoveryCoordinator.resetProgressWatchdog(request.startPosition)

            openEngine(request, request.requiresPlayerLayerRecreation(previousSessionID))
        }

        // Order matters: the bindings, the Waiting state and the empty track lists are published
        // before play(), so controls and track menus belong to the new request when the engine
        // starts, and a track sync follows after 0.4 seconds.
        private fun openEngine(request: EnginePlaybackRequestState, recreates: Boolean) {
            val kind = openingPolicy.engineKind(request.engineKinds)
            // The current engine is reused only when its kind matches the policy's choice;
            // otherwise the old one is released, and a new one is created, attached to any surface
            // and observed.
            val target = engine?.takeIf { it.kind == kind } ?: run {
                releaseEngine()
                engineFactory.create(kind).also { engine = it; container?.let(it::attach); observeEngine(it) }
            }
            // A recreating open stops the reused engine before it is opened again.
            if (recreates) target.stop()
            didApplyInitialSeek = false
            applyVideoFillIfNeeded()
            // The buffer size comes from the selected playlist's settings, and the subtitle size
            // from the auth manager's chosen option.
            target.open(EngineOpenParams(
                url = request.url,
                userAgent = openingPolicy.userAgent,
                isLive = request.contentKind == PlaybackContentKind.LIVE,
                bufferMs = PlaybackBufferConfiguration.milliseconds(playlistManager.get().selectedPlaylist?.settings),
                subtitleFontSize = authManager.get().selectedSubtitleSizeOption.subtitleFontSize,
            ))
            registerPlaybackBindings(request.sessionID)
            val manager = playerManager.get()
            manager.setTransport(request.sessionID, PlaybackTransportState.Waiting(WaitingReason.INITIAL, PlaybackIntent.PLAY))
            manager.setSubtitleOptions(emptyList(), null, request.sessionID)
            manager.setAudioOptions(emptyList(), null, request.sessionID)
            target.play()
            startProgressMonitoring()
            scheduleTrackOptionsSync(request, INITIAL_TRACK_SYNC_DELAY_SECONDS)
        }

        // Cancelling the previous observation means only one engine feeds handleEngineState; that
        // method also ignores callbacks from any engine that is no longer current.
        private fun observeEngine(engine: PlayerEngine) {
            engineObservation?.cancel()
            // Forwards engine state, track and video size changes to the shared playback pipeline.
            engineObservation = scope.launch {
                observeEngineChanges(this@PlaybackEngineController, engine)
            }
        }

        // Observation is cancelled before detach and release, so state emitted by the engine being
        // released is not forwarded.
        private fun releaseEngine() {
            engineObservation?.cancel(); engineObservation = null
            engine?.detach()
            engine?.release()
            engine = null
        }

        private fun applyVideoFillIfNeeded() {
            engine?.setVideoFill(wantsVideoFill)
        }

        // Callbacks from a replaced engine, or arriving with no current request, are dropped.
        internal fun handleEngineState(source: PlayerEngine, state: EngineState) {
            if (engine !== source) return
            val request = currentRequest ?: return

            when (state) {
                EngineState.Idle -> Unit
                EngineState.Opening -> handlePreparingState(request)
                // Engine buffering during a user pause is ignored so the Paused state stays shown.
                EngineState.Buffering -> if (!isUserPaused) markBuffering(request)
                EngineState.Playing -> {
                    applyInitialSeekIfNeeded(request)
                    handlePlaybackStarted(request)
                }
                // An engine pause the user did not ask for is treated as buffering. The initial
                // seek runs on Paused as well as Playing, whichever the engine reaches first.
                EngineState.Paused -> {
                    applyInitialSeekIfNeeded(request)
                    if (isUserPaused) {
                        playerManager.get().setTransport(request.sessionID, PlaybackTransportState.Paused)
                    } else {
                        markBuffering(request)
                    }
                }
                EngineState.Ended -> handleEndOfStream(request)
                is EngineState.Error -> handlePlaybackError(request, state.message)
            }
        }

        private fun handlePreparingState(request: EnginePlaybackRequestState) {
            // During a user pause the Paused state is left as it is.
            if (!isUserPaused) {
                playerManager.get().setTransport(
                    request.sessionID,
                    PlaybackTransportState.Waiting(WaitingReason.INITIAL, currentIntent),
                )
            }
        }

        private fun applyInitialSeekIfNeeded(request: EnginePlaybackRequestState) {
            if (didApplyInitialSeek) return
            // The flag is set before the checks, so the seek is tried at most once per open even
            // when skipped, for example for live content or a start position of 0.8.
            didApplyInitialSeek = true
            if (!currentRequestMatches(request) || request.contentKind == PlaybackContentKind.LIVE) return
            val startPosition = request.startPosition ?: return
            // Positions of a second or less start from the beginning.
            if (startPosition <= 1.0) return
            val engine = engine ?: return
            // For example, a start position of 12.5 seconds seeks to 12500 ms, and the watchdog
            // baseline moves to 12.5.
            engine.seekTo((startPosition * MILLIS_PER_SECOND).roundToLong())
            recoveryCoordinator.resetProgressWatchdog(startPosition)
        }

        // Recovery & bindings
        private fun handlePlaybackStarted(request: EnginePlaybackRequestState) {
            if (!currentRequestMatches(request)) return
            val manager = playerManager.get()
            // Repeat Playing events only republish the transport. The first clears buffering and
            // recovery flags, tells the opening policy and the coordinator, syncs progress and
            // runs a track sync with zero delay, which replaces any pending delayed sync.
            if (didReportPlaybackStart) {
                manager.setTransport(request.sessionID, PlaybackTransportState.Playing)
                return
            }

            cancelBufferingResume()
            isCurrentlyBuffering = false
            isRecoveryScheduled = false
            didReportPlaybackStart = true
            openingPolicy.markPlaybackStarted()
            manager.setTransport(request.sessionID, PlaybackTransportState.Playing)
            recoveryCoordinator.recordPlaybackProgress(currentPlaybackSeconds)
            recoveryCoordinator.signalPlaybackStarted(request.requestID, request.recoveryToken)
            syncPlaybackMetadata(request)
            scheduleTrackOptionsSync(request, 0.0)
        }

        // The message is stored even when no recovery follows. During a user pause recovery waits
        // for the next resume; a recovery already pending absorbs further errors.
        private fun handlePlaybackError(request: EnginePlaybackRequestState, message: String?) {
            if (!currentRequestMatches(request)) return
            if (message != null) lastPlaybackErrorMessage = playbackErrorMessage(message)
            if (isUserPaused) { needsRecoveryOnResume = true; return }
            if (isRecoveryScheduled) return
            recoveryCoordinator.signalRecoveryFailed(request.requestID, request.recoveryToken)
            scheduleRecoveryAttempt(currentIntent)
        }

        // A normal end needs a started playback and a request without recoversFromEndOfStream; any
        // other end goes through error handling without a message, so the last error text stays.
        private fun handleEndOfStream(request: EnginePlaybackRequestState) {
            if (!currentRequestMatches(request)) return
            if (didReportPlaybackStart && !request.recoversFromEndOfStream) {
                stopProgressMonitoring()
                playerManager.get().setTransport(request.sessionID, PlaybackTransportState.Ended)
            } else {
                handlePlaybackError(request, null)
            }
        }

        private fun playbackErrorMessage(raw: String): String {
            // For example, "HTTP 503" gives the status-code text. "HTTP abc" fails the parse and
            // falls through to the next rule.
            val statusCode = raw.removePrefix("HTTP ").toIntOrNull()
            if (raw.startsWith("HTTP ") && statusCode != null) return strings.get(R.string.playback_source_failed_with_status_code_lld, statusCode)
            // A non-empty message without "://" is shown as is; an empty message or one containing
            // "://" gets the generic engine text.
            if (raw.isNotEmpty() && !raw.contains("://")) return strings.get(R.string.playback_failed, raw)
            return strings.get(R.string.playback_failed_lld, "engine", 0)
        }

        // The timeline position is the engine position plus the request's offset, capped at the
        // duration. For example, 30 s with offset 600 and expected duration 3600 gives 630, and a
        // fraction of 0.175. With no known duration the position is not capped and the fraction is
        // 0.0.
        private fun syncPlaybackProgress(request: EnginePlaybackRequestState) {
            if (!currentRequestMatches(request)) return
            val engine = engine ?: return

            val current = normalizedSeconds(engine.positionMs.value)
            val rawDuration = normalizedSeconds(engine.durationMs.value)
            val effectiveDuration = request.expectedDuration ?: rawDuration
            val timelinePosition = if (effectiveDuration > 0) minOf(current + request.timelineOffset, effectiveDuration) else current + request.timelineOffset
            // Watchdog progress is recorded only while the engine reports playing.
            if (engine.isPlaying) recoveryCoordinator.recordPlaybackProgress(current)

            val manager = playerManager.get()
            manager.setCurrentPosition(timelinePosition, request.sessionID)
            manager.setDuration(effectiveDuration, request.sessionID)
            manager.setPosition(if (effectiveDuration > 0) timelinePosition / effectiveDuration else 0.0, request.sessionID)
            manager.setSeekable(isSeekable, request.sessionID)
            syncVideoMetadata(request.sessionID)
        }

        private fun syncPlaybackMetadata(request: EnginePlaybackRequestState) { syncPlaybackProgress(request) }

        // Does nothing without an engine or a known size; an unknown frame rate is published as
        // 0.0.
        internal fun syncVideoMetadata(sessionID: UUID) {
            val size = engine?.videoSize?.value ?: return
            val manager = playerManager.get()
            manager.setVideoResolution(size.width, size.height, sessionID)
            manager.setVideoFrameRate(size.frameRate ?: 0.0, sessionID)
        }

        // Non-positive values give 0.0; 1500 ms gives 1.5.
        private fun normalizedSeconds(millis: Long): Double = if (millis > 0) millis / MILLIS_PER_SECOND else 0.0

        // Compared with ==, so the answer depends on how EnginePlaybackRequestState defines
        // equality.
        internal fun currentRequestMatches(request: EnginePlaybackRequestState): Boolean = currentRequest == request

        // Returns false when a deferred error must be recovered first; the caller then shows
        // Recovering, not Playing.
        private fun play(): Boolean {
            if (needsRecoveryOnResume) { needsRecoveryOnResume = false; scheduleRecoveryAttempt(PlaybackIntent.PLAY); return false }
            engine?.play(); return true
        }

        // Clears per-attempt flags and the buffering resume before a reopen or a hard recovery.
        private fun prepareForRecoveryAttempt() {
            didReportPlaybackStart = false
            needsRecoveryOnResume = false
            isRecoveryScheduled = false
            isCurrentlyBuffering = false
            cancelBufferingResume()
        }

        // Runs on each progress tick; a snapshot of pause, start, playing and position goes to the
        // coordinator, which decides whether playback has stalled.
        private fun checkPlaybackProgressWatchdog() {
            val request = currentRequest ?: return
            val isStalled = recoveryCoordinator.shouldAttemptRecovery(PlayerRecoveryObservation(
                isUserPaused = isUserPaused,
                didStartPlayback = didReportPlaybackStart,
                isPlaying = isEffectivelyPlaying(request.sessionID),
                currentPlaybackSeconds = currentPlaybackSeconds,
                duration = normalizedSeconds(engine?.durationMs?.value ?: 0L),
                contentKind = request.contentKind,
            ))
            if (isStalled && !isRecoveryScheduled) scheduleRecoveryAttempt(currentIntent)
        }

        private fun setRecoveringState(intent: PlaybackIntent) {
            val sessionID = currentSessionID ?: return
            playerManager.get().setTransport(sessionID, PlaybackTransportState.Waiting(WaitingReason.RECOVERING, intent))
        }

        // The session is failed and monitoring stops, but the engine and request stay; attempts
        // reset so a later reload counts from zero.
        private fun failWithError(failure: PlaybackFailure) {
            val sessionID = currentSessionID ?: return
            playerManager.get().failSession(sessionID, failure)
            stopProgressMonitoring()
            recoveryCoordinator.resetRecoveryAttempts()
        }

        // Pausing stops monitoring and resets attempts. Resuming resets the coordinator's stall
        // clock at the current position first; if play() declines, the state becomes Recovering
        // and monitoring stays off.
        private fun togglePlayback(sessionID: UUID) {
            if (currentSessionID != sessionID) return
            val manager = playerManager.get()
            if (isEffectivelyPlaying(sessionID)) {
                isUserPaused = true; currentIntent = PlaybackIntent.PAUSE; engine?.pause(); stopProgressMonitoring(); recoveryCoordinator.resetRecoveryAttempts()
                manager.setTransport(sessionID, PlaybackTransportState.Paused)
            } else {
                isUserPaused = false; currentIntent = PlaybackIntent.PLAY; recoveryCoordinator.resetStallClock(currentPlaybackSeconds)
                if (!play()) { manager.setTransport(sessionID, PlaybackTransportState.Waiting(WaitingReason.RECOVERING, PlaybackIntent.PLAY)); return }
                startProgressMonitoring()
                manager.setTransport(sessionID, PlaybackTransportState.Playing)
            }
        }

        // Each closure captures the session ID, and every handler checks it against the current
        // session, so bindings kept from an old session do nothing.
        private fun registerPlaybackBindings(sessionID: UUID) {
            playerManager.get().setPlaybackBindings(PlaybackControlBindings(
                togglePlayback = { togglePlayback(sessionID) },
                seek = { seconds -> seek(seconds, sessionID) },
                selectSubtitle = { id -> applySubtitleSelection(id, sessionID) },
                selectAudio = { id -> applyAudioSelection(id, sessionID) },
            ), sessionID)
        }

        // A manual reload resets the attempt count first; it does nothing without a request or
        // while a recovery is pending.
        fun reloadCurrent() {
            if (currentRequest != null && !isRecoveryScheduled) {
                recoveryCoordinator.resetRecoveryAttempts()
                scheduleRecoveryAttempt(currentIntent)
            }
        }

        // Recovering is shown at once, and the job waits errorRecoveryDelay seconds, for example
        // 1.5 becoming 1500 ms. If the flag was cleared in the meantime, the job does nothing.
        private fun scheduleRecoveryAttempt(intent: PlaybackIntent) {
            if (isRecoveryScheduled) return
            isRecoveryScheduled = true
            setRecoveringState(intent)
            recoveryJob?.cancel()
            recoveryJob = scope.launch {
                delay((recoveryCoordinator.configuration.errorRecoveryDelay * MILLIS_PER_SECOND).toLong())
                if (!isRecoveryScheduled) return@launch
                attemptRecoveryWithThrottleCheck(intent)
            }
        }

        // Switching to another engine kind through the opening policy comes first and bypasses the
        // throttle. Only when no kind is left does the coordinator's minimum interval apply:
        // exhausted attempts fail the session, otherwise another delayed attempt is scheduled.
        private fun attemptRecoveryWithThrottleCheck(intent: PlaybackIntent) {
            isRecoveryScheduled = false
            // A user pause or a missing request ends recovery and clears the attempt count.
            if (isUserPaused || currentRequestID == null) { recoveryCoordinator.resetRecoveryAttempts(); return }

            val request = currentRequest
            if (request != null && openingPolicy.advanceAfterOpeningFailure(request.engineKinds)) {
                prepareForRecoveryAttempt()
                cancelTrackSync()
                trackSyncAttempt = 0
                recoveryCoordinator.resetProgressWatchdog(request.startPosition)
                openEngine(request, true)
                return
            }

            // Cancel or throttle recovery until the configured minimum interval expires.
            if (!recoveryCoordinator.canAttemptRecovery(recoveryCoordinator.configuration.minimumRecoveryInterval)) {
                if (recoveryCoordinator.isRecoveryExhausted) failWithError(recoveryFailure(R.string.playback_recovery_failed_after_multiple_attempts))
                else scheduleRecoveryAttempt(intent); return
            }

            prepareForRecoveryAttempt()
            performHardRecovery(intent)
        }

        private fun performHardRecovery(intent: PlaybackIntent) {
            val requestID = currentRequestID ?: return
            // With no attempt returned nothing more happens here; beginRecoveryAttempt has already
            // failed the session if attempts are exhausted.
            val attempt = beginRecoveryAttempt(requestID) ?: return
            setRecoveringState(intent); stopProgressMonitoring(); executeRecoveryTask(attempt)
        }

        private fun beginRecoveryAttempt(requestID: UUID): PlayerRecoveryAttempt? {
            val attempt = recoveryCoordinator.beginRecovery(currentPlaybackSeconds, isSeekable, requestID)
            // A null attempt while attempts remain leaves the state unchanged.
            if (attempt == null && recoveryCoordinator.isRecoveryExhausted) failWithError(recoveryFailure(R.string.playback_recovery_failed_after_multiple_attempts)); return attempt
        }

        private fun executeRecoveryTask(attempt: PlayerRecoveryAttempt) {
            scope.launch {
                // The request may change while recovery suspends; only a still-matching request is handled.
                val didRecover = currentRequestID == attempt.requestID && playerManager.get().recoverPlayback(attempt.startPosition, attempt.requestID, attempt.recoveryToken)
                // Checked again after the suspending recovery call, since a new request may have
                // started meanwhile.
                if (currentRequestID != attempt.requestID) return@launch
                if (isUserPaused) { recoveryCoordinator.resetRecoveryAttempts(); return@launch }
                if (!didRecover) handleRecoveryFailed(attempt)
            }
        }

        // When the coordinator declines another try the session fails; otherwise monitoring
        // restarts, so the watchdog can trigger the next attempt.
        private fun handleRecoveryFailed(attempt: PlayerRecoveryAttempt) {
            if (!recoveryCoordinator.signalRecoveryFailed(attempt.requestID, attempt.recoveryToken))
                failWithError(recoveryFailure(R.string.playback_could_not_be_recovered))
            else startProgressMonitoring()
        }

        // Builds a RECOVERY-stage failure whose text is the last engine error, or the given string
        // resource when none was recorded.
        private fun recoveryFailure(fallbackMessage: Int) =
            PlaybackFailure(PlaybackFailureStage.RECOVERY, lastPlaybackErrorMessage ?: strings.get(fallbackMessage), true)

        private fun startProgressMonitoring() {
            // Cancelling first keeps a single loop running; its first tick comes one interval
            // after the start.
            progressJob?.cancel()
            progressJob = scope.launch {
                // Periodically syncs progress and checks the stall watchdog.
                val intervalMs = (recoveryCoordinator.configuration.progressTimerInterval * MILLIS_PER_SECOND).toLong()
                while (isActive) {
                    delay(intervalMs)
                    // Progress is synced before the watchdog check on each tick.
                    currentRequest?.let { syncPlaybackProgress(it) }; checkPlaybackProgressWatchdog()
                }
            }
        }

        private fun stopProgressMonitoring() {
            progressJob?.cancel(); progressJob = null
        }

        private fun markBuffering(request: EnginePlaybackRequestState) {
            if (!currentRequestMatches(request)) return
            isCurrentlyBuffering = true
            val manager = playerManager.get()
            manager.setTransport(request.sessionID, PlaybackTransportState.Waiting(WaitingReason.BUFFERING, currentIntent))
            // Live content gets no automatic resume; other content is nudged after a delay.
            if (request.contentKind != PlaybackContentKind.LIVE) scheduleBufferingResumeAttempt(request)
        }

        private fun scheduleBufferingResumeAttempt(request: EnginePlaybackRequestState) {
            cancelBufferingResume()
            bufferingResumeJob = scope.launch {
                delay((recoveryCoordinator.configuration.bufferingResumeDelay * MILLIS_PER_SECOND).toLong())
                // The nudge is skipped if the request changed, the user paused, or buffering
                // already ended.
                if (!currentRequestMatches(request) || isUserPaused || !isCurrentlyBuffering) return@launch
                engine?.play()
            }
        }

        private fun cancelBufferingResume() {
            bufferingResumeJob?.cancel(); bufferingResumeJob = null
        }

        // The seconds arrive in timeline terms, so the offset is subtracted and the result clamped
        // at 0. For example, 630 with offset 600 targets 30 s, which is 30000 ms.
        private fun seek(seconds: Double, sessionID: UUID) {
            val request = currentRequest?.takeIf { it.sessionID == sessionID } ?: return
            val manager = playerManager.get()
            val targetSeconds = max(0.0, seconds - request.timelineOffset)
            val currentSeconds = currentPlaybackSeconds
            recoveryCoordinator.markSeek(targetSeconds)
            // The UI position moves at once, in timeline seconds, before the engine reaches it.
            manager.setCurrentPosition(seconds, sessionID)

            // Targets within a second of the current position need no engine seek.
            if (abs(targetSeconds - currentSeconds) < 1.0) {
                if (isUserPaused) {
                    manager.setTransport(sessionID, PlaybackTransportState.Paused)
                } else if (engine?.state?.value?.isPlaying == true) {
                    handlePlaybackStarted(request)
                }
                return
            }

            val targetMs = (targetSeconds * MILLIS_PER_SECOND).roundToLong()
            // While paused the engine seeks and pauses again; its callback publishes Paused only
            // if the session is still current.
            if (isUserPaused) {
                engine?.seekTo(targetMs) {
                    if (currentRequest?.sessionID == sessionID) {
                        manager.setTransport(sessionID, PlaybackTransportState.Paused)
                    }
                }
                engine?.pause()
                return
            }

            manager.setTransport(sessionID, PlaybackTransportState.Waiting(WaitingReason.SEEKING, currentIntent))
            // The callback ignores a replaced session or a pause made in the meantime; an
            // unfinished seek counts as buffering, and a finished one becomes Playing or buffering
            // depending on the engine state.
            engine?.seekTo(targetMs) { finished ->
                val active = currentRequest?.takeIf { it.sessionID == sessionID } ?: return@seekTo
                if (isUserPaused) return@seekTo
                if (!finished) {
                    markBuffering(active)
                    return@seekTo
                }
                recoveryCoordinator.markSeek(targetSeconds)
                if (engine?.state?.value?.isPlaying == true) handlePlaybackStarted(active) else markBuffering(active)
            }
            engine?.play()
        }

        private fun scheduleTrackOptionsSync(request: EnginePlaybackRequestState, delaySeconds: Double) {
            // A non-zero delay is skipped while this request already has a pending sync ID, which
            // stays set until its sync runs or cancelTrackSync(). A zero delay always replaces the
            // pending job.
            if (pendingTrackSyncRequestID == request.requestID && delaySeconds != 0.0) return

            trackSyncJob?.cancel()
            pendingTrackSyncRequestID = request.requestID
            trackSyncJob = scope.launch { scheduleTrackOptionsSyncTask(delaySeconds, request) }
        }

        private fun cancelTrackSync() {
            trackSyncJob?.cancel()
            trackSyncJob = null
            pendingTrackSyncRequestID = null
        }

        // Syncs from user selections pass countAttempt = false, so they do not use up the retry
        // budget.
        internal fun syncTrackOptions(request: EnginePlaybackRequestState, countAttempt: Boolean = true) {
            if (!currentRequestMatches(request)) return
            val engine = engine ?: return
            trackSyncJob = null
            if (countAttempt) trackSyncAttempt++

            val subtitleOptions = makeSubtitleOptions(engine.subtitleTracks)
            val audioOptions = engine.audioTracks.map {
                PlaybackTrackOption(it.id, trackTitle(it, strings.get(R.string.audio)))
            }

            val manager = playerManager.get()
            val selectedSubtitleID = currentSubtitleSelectionID(subtitleOptions)
            manager.setSubtitleOptions(subtitleOptions, selectedSubtitleID, request.sessionID)
            manager.setAudioOptions(audioOptions, engine.selectedAudioTrackId, request.sessionID)
            // After publishing, the manager's chosen subtitle is applied to the engine again,
            // since new tracks may have appeared.
            enforceCurrentSubtitleSelectionIfNeeded()

            val hasSubtitles = subtitleOptions.any { !isSubtitleOffID(it.id) }
            val hasAudioTracks = audioOptions.isNotEmpty()
            // While no real subtitle track or no audio track is present, another sync is requested
            // with the 0.8-second retry delay, up to six counted attempts.
            if ((!hasSubtitles || !hasAudioTracks) && trackSyncAttempt < MAX_TRACK_SYNC_ATTEMPTS)
                scheduleTrackOptionsSync(request, TRACK_SYNC_RETRY_DELAY_SECONDS)
        }

        private fun currentSubtitleSelectionID(options: List<PlaybackTrackOption>): String? {
            // A stored selection is kept only if it is among the new options; otherwise null is
            // published.
            val selected = playerManager.get().selectedSubtitleOptionID ?: return null
            return selected.takeIf { id -> options.any { it.id == id } }
        }

        private fun makeSubtitleOptions(tracks: List<EngineTrack>): List<PlaybackTrackOption> {
            // No tracks gives an empty list with no Off entry; otherwise Off comes first.
            if (tracks.isEmpty()) return emptyList()
            val fallback = strings.get(R.string.subtitle)
            return listOf(PlaybackTrackOption(SUBTITLE_OFF_ID, strings.get(R.string.off))) +
                tracks.map { PlaybackTrackOption(it.id, trackTitle(it, fallback)) }
        }

        // Prefers the track name, falling back to the language; appends the language when the name lacks it.
        private fun trackTitle(track: EngineTrack, fallback: String): String {
            // For example, a name "Commentary" with code "fr" gives "Commentary · French" in an
            // English default locale. An empty name with code "xx", which has no display name,
            // gives "XX".
            val name = track.name.trim()
            val code = track.language?.trim()
            val language = languageDisplayName(code)
            val base = name.ifEmpty { language ?: code?.uppercase(Locale.ROOT) ?: fallback }
            if (language == null) return base
            if (base.contains(language, ignoreCase = true)) return base
            if (!code.isNullOrEmpty() && base.contains(code, ignoreCase = true)) return base
            return "$base · $language"
        }

        // Null when Java has no name for the code, which shows as a display name equal to the
        // code. Otherwise the first letter is title-cased.
        private fun languageDisplayName(code: String?): String? {
            if (code.isNullOrEmpty()) return null
            val display = Locale(code).getDisplayLanguage(Locale.getDefault())
            if (display.isEmpty() || display.equals(code, ignoreCase = true)) return null
            return display.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        }

        private fun applySubtitleSelection(id: String?, sessionID: UUID) {
            val request = currentRequest?.takeIf { it.sessionID == sessionID } ?: return
            applySubtitleSelectionToEngine(id)
            // Refreshes the published track options after the selection.
            scheduleSelectionStateSync(request)
        }

        private fun enforceCurrentSubtitleSelectionIfNeeded() {
            if (engine == null) return
            applySubtitleSelectionToEngine(playerManager.get().selectedSubtitleOptionID)
        }

        private fun applySubtitleSelectionToEngine(id: String?) {
            // An ID that is not off is selected only if the engine has it and it is not already
            // selected; an unknown ID leaves the engine unchanged. Null or an off ID clears any
            // selected track.
            val engine = engine ?: return
            if (id != null && !isSubtitleOffID(id)) {
                if (engine.selectedSubtitleTrackId != id && engine.subtitleTracks.any { it.id == id }) {
                    engine.selectSubtitleTrack(id)
                }
                return
            }
            if (engine.selectedSubtitleTrackId != null) engine.selectSubtitleTrack(null)
        }

        private fun isSubtitleOffID(id: String): Boolean {
            // Blank, "off" and "-1" all mean off, after trimming and lowercasing.
            val normalized = id.trim().lowercase(Locale.ROOT)
            return normalized.isEmpty() ||
                normalized == SUBTITLE_OFF_ID ||
                normalized == "-1"
        }

        private fun applyAudioSelection(id: String?, sessionID: UUID) {
            val request = currentRequest?.takeIf { it.sessionID == sessionID } ?: return
            val engine = engine ?: return
            // Null or unknown audio IDs are ignored, with no refresh.
            if (id != null && engine.audioTracks.any { it.id == id }) {
                engine.selectAudioTrack(id)
                scheduleSelectionStateSync(request)
            }
        }

        private fun scheduleSelectionStateSync(request: EnginePlaybackRequestState) {
            scope.launch {
                syncTrackOptions(request, countAttempt = false)
            }
        }

        // MILLIS_PER_SECOND is a Double, so the conversions above use floating-point division and
        // multiplication.
        private companion object {
            const val MILLIS_PER_SECOND = 1000.0
            const val INITIAL_TRACK_SYNC_DELAY_SECONDS = 0.4
            const val TRACK_SYNC_RETRY_DELAY_SECONDS = 0.8
            const val MAX_TRACK_SYNC_ATTEMPTS = 6
            const val SUBTITLE_OFF_ID = "off"
        }
    }
