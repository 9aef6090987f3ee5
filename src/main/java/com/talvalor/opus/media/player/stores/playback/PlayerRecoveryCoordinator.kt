/*
 * Decides when a stalled or slow-starting player should be recovered, and rations those recovery
 * attempts. Playback positions arrive through recordPlaybackProgress or shouldAttemptRecovery,
 * which time-stamp each forward advance; the stall and start-timeout checks measure seconds since
 * that stamp using the injected millisecond clock. beginRecovery hands out at most three attempts,
 * spaced at least minimumRecoveryInterval apart, each tagged with a fresh token.
 * signalPlaybackStarted and signalRecoveryFailed clear only the attempt whose request ID and token
 * both match. After recoveryBudgetResetInterval of continuous forward progress with no attempt in
 * flight, the attempt count returns to zero.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import java.util.UUID

class PlayerRecoveryCoordinator(
    val configuration: PlayerRecoveryConfiguration,
    private val clock: () -> Long = { System.nanoTime() / NANOS_PER_MILLI },
) {
    private var lastObservedProgressSeconds: Double = 0.0
    // Set at construction, so before any reset the start timeout counts from when the coordinator
    // was created.
    private var lastForwardProgressAt: Long = clock()
    // Start of the current run of forward progress; null once progress goes stale or recovery
    // state is reset.
    private var healthyProgressStartedAt: Long? = null
    var hasObservedForwardProgress: Boolean = false
        private set
    private var recoveryAttemptCount: Int = 0
    private var activeRecoveryAttempt: PlayerRecoveryAttempt? = null
    private var lastRecoveryAttemptAt: Long? = null

    // An advance must beat the stored position by more than 0.25 s: from 10.0, 10.2 is not an
    // advance but 10.3 is. The position is stored even without an advance, so steps of 0.2 s per
    // call never count. NaN or infinite input returns false and changes nothing.
    fun recordPlaybackProgress(seconds: Double): Boolean {
        if (!seconds.isFinite()) return false
        val didAdvance = seconds > (lastObservedProgressSeconds + PROGRESS_EPSILON_SECONDS)
        val now = clock()
        if (didAdvance) {
            lastForwardProgressAt = now
            if (healthyProgressStartedAt == null) healthyProgressStartedAt = now
            hasObservedForwardProgress = true
            resetRecoveryBudgetAfterStableProgress(now)
        } else if (secondsSince(lastForwardProgressAt, now) > (configuration.progressTimerInterval * STALE_PROGRESS_FACTOR)) {
            healthyProgressStartedAt = null
        }
        lastObservedProgressSeconds = seconds
        return didAdvance
    }

    fun resetProgressWatchdog(atSeconds: Double? = null) {
        resetStallClock(atSeconds)
        healthyProgressStartedAt = null
        hasObservedForwardProgress = false
    }

    fun resetStallClock(atSeconds: Double? = null) {
        // Negative positions clamp to 0, and null or non-finite ones fall back to 0.
        lastObservedProgressSeconds = if (atSeconds?.isFinite() == true) maxOf(atSeconds, 0.0) else 0.0
        lastForwardProgressAt = clock()
    }

    // Rebasing on the seek target lets playback after a backward seek count as forward progress
    // instead of looking stalled.
    fun markSeek(toSeconds: Double) = resetStallClock(atSeconds = toSeconds)

    internal fun beginRecovery(currentPlaybackSeconds: Double, isSeekable: Boolean, requestID: UUID): PlayerRecoveryAttempt? {
        // Returns null within minimumRecoveryInterval of the last attempt, or once three attempts
        // are used.
        if (!canAttemptRecovery(configuration.minimumRecoveryInterval) || !hasRecoveryAttemptsRemaining) return null
        recoveryAttemptCount += 1
        val attempt = PlayerRecoveryAttempt(
            currentPlaybackSeconds.takeIf { isSeekable },
            requestID,
            UUID.randomUUID(),
        )
        activeRecoveryAttempt = attempt
        lastRecoveryAttemptAt = clock()
        return attempt
    }

    fun canAttemptRecovery(minimumInterval: Double): Boolean {
        val last = lastRecoveryAttemptAt ?: return true
        return secondsSince(last, clock()) >= minimumInterval
    }

    val hasRecoveryAttemptsRemaining: Boolean
        get() = recoveryAttemptCount < MAX_RECOVERY_ATTEMPTS

    val isRecoveryExhausted: Boolean
        get() = !hasRecoveryAttemptsRemaining

    // Clearing the healthy run makes a budget reset wait a full interval of progress after the
    // restart.
    fun signalPlaybackStarted(requestID: UUID, recoveryToken: UUID?): Boolean {
        if (!matchesActiveRecoveryAttempt(requestID, recoveryToken)) return false
        activeRecoveryAttempt = null
        healthyProgressStartedAt = null
        return true
    }

    fun signalRecoveryFailed(requestID: UUID, recoveryToken: UUID?): Boolean {
        // A mismatched signal changes nothing but still reports whether attempts remain.
        if (!matchesActiveRecoveryAttempt(requestID, recoveryToken)) return hasRecoveryAttemptsRemaining
        activeRecoveryAttempt = null
        return hasRecoveryAttemptsRemaining
    }

    fun resetRecoveryAttempts() {
        recoveryAttemptCount = 0
        activeRecoveryAttempt = null
        lastRecoveryAttemptAt = null
        healthyProgressStartedAt = null
    }

    private fun resetRecoveryBudgetAfterStableProgress(now: Long) {
        val startedAt = healthyProgressStartedAt ?: return
        if (recoveryAttemptCount == 0 || activeRecoveryAttempt != null) return
        // With the default 60 s, a count of 2 drops to 0 only after 60 s of unbroken advances,
        // counted from the start of the run.
        if (secondsSince(startedAt, now) < configuration.recoveryBudgetResetInterval) return
        recoveryAttemptCount = 0
        lastRecoveryAttemptAt = null
        healthyProgressStartedAt = now
    }

    private fun matchesActiveRecoveryAttempt(requestID: UUID, recoveryToken: UUID?): Boolean {
        val active = activeRecoveryAttempt ?: return false
        // A null token never matches, so a signal without one cannot clear an attempt.
        val token = recoveryToken ?: return false
        return active.requestID == requestID && active.recoveryToken == token
    }

    // Playback that has not started uses the start timeout (30 s live, 20 s otherwise). Started
    // live content records its own progress and recovers after 12 s without an advance. All other
    // content goes through shouldAttemptHardRecovery.
    fun shouldAttemptRecovery(observation: PlayerRecoveryObservation): Boolean {
        if (!observation.didStartPlayback) {
            val timeout = if (observation.contentKind == PlaybackContentKind.LIVE) {
                configuration.liveInitialPlaybackTimeout
            } else {
                configuration.initialPlaybackTimeout
            }
            return shouldTimeOutInitialPlayback(observation.isUserPaused, didStartPlayback = false, threshold = timeout)
        }
        if (observation.contentKind == PlaybackContentKind.LIVE) {
            if (recordPlaybackProgress(observation.currentPlaybackSeconds)) return false
            if (observation.isUserPaused) return false
            return isStalledBeyondThreshold(isUserPaused = false, threshold = configuration.liveHardRecoveryThreshold)
        }
        return shouldAttemptHardRecovery(
            isUserPaused = observation.isUserPaused,
            isPlaying = observation.isPlaying,
            currentPlaybackSeconds = observation.currentPlaybackSeconds,
            duration = observation.duration,
        )
    }

    fun shouldTimeOutInitialPlayback(
        isUserPaused: Boolean,
        didStartPlayback: Boolean,
        threshold: Double? = null,
    ): Boolean {
        if (isUserPaused || didStartPlayback) return false
        val elapsed = secondsSince(lastForwardProgressAt, clock())
        return elapsed >= (threshold ?: configuration.initialPlaybackTimeout)
    }

    fun isStalledBeyondThreshold(isUserPaused: Boolean, threshold: Double? = null): Boolean {
        if (isUserPaused) return false
        val elapsed = secondsSince(lastForwardProgressAt, clock())
        return elapsed >= (threshold ?: configuration.hardRecoveryThreshold)
    }

    fun shouldAttemptHardRecovery(
        isUserPaused: Boolean,
        isPlaying: Boolean,
        currentPlaybackSeconds: Double,
        duration: Double,
    ): Boolean {
        if (isUserPaused) return false
        if (isPlaying) {
            recordPlaybackProgress(currentPlaybackSeconds)
            // A player that is playing but has never advanced is not judged stalled here.
            if (!hasObservedForwardProgress) return false
        }
        // Within the last second of playback, for example at 119.2 of 120, a stopped position
        // counts as finished rather than stalled. A duration of zero or less turns this check off.
        val nearEnd = duration > 0 && currentPlaybackSeconds >= maxOf(duration - 1, 0.0)
        if (nearEnd) return false
        // When not playing, no progress is recorded, so stall time keeps growing from the last
        // advance.
        return isStalledBeyondThreshold(isUserPaused)
    }

    private fun secondsSince(startMs: Long, nowMs: Long): Double = (nowMs - startMs) / MILLIS_PER_SECOND

    private companion object {
        const val MAX_RECOVERY_ATTEMPTS = 3
        const val PROGRESS_EPSILON_SECONDS = 0.25
        const val STALE_PROGRESS_FACTOR = 1.5
        const val MILLIS_PER_SECOND = 1000.0
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
