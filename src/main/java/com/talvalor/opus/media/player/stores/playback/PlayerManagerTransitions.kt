/*
 * Runs the player's playback state machine: a request enters Opening, is promoted to Active under
 * a freshly generated session ID, or ends as Failed. Each call carries the request or session ID
 * it belongs to and returns early when that ID no longer matches the current one, so stale
 * callbacks from earlier playbacks change nothing. State changes go through `update`, which copies
 * the shared state, while activeSessionID, playbackBindings and the activation callback are kept
 * on PlayerManager beside it. Interaction changes (controls, pickers, live info, scrubbing) also
 * increment controlsActivityID.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.models.TrackPickerKind
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.models.playback.PlaybackFailure
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.models.playback.PlaybackTransportState
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Starts a request by forcing a state reset and moving to Opening with duration and both positions
 * zeroed, returning the given request ID or a new random one. LiveInfo survives only when
 * preserveLiveInfo is set and LiveInfo is already showing; any other interaction state becomes
 * Hidden. The callback is kept for activateSession to invoke.
 */
internal fun PlayerManager.beginPlaybackRequest(
    requestID: UUID? = null,
    contentKind: PlaybackContentKind,
    preserveLiveInfo: Boolean = false,
    onSessionActivated: ((UUID, UUID) -> Unit)? = null
): UUID {
    val effectiveRequestID = requestID ?: UUID.randomUUID()
    // Clearing the session first makes every session-guarded call from the previous playback
    // return early.
    activeSessionID = null
    resetPlaybackState(force = true)
    update {
        val preservedLiveInfo = if (preserveLiveInfo && it.interactionState == InteractionState.LiveInfo) {
            it.interactionState
        } else {
            InteractionState.Hidden
        }
        it.copy(
            activeRequestID = effectiveRequestID,
            playbackLifecycleState = PlaybackLifecycleState.Opening(effectiveRequestID, contentKind),
            playbackSession = null,
            duration = 0.0,
            position = 0.0,
            currentPosition = 0.0,
            interactionState = preservedLiveInfo,
        )
    }
    lastContinueWatchingPushAtMs = null
    if (contentKind != PlaybackContentKind.LIVE) {
        previewPlayerManager.get().endLivePreviewForNonLiveRequest()
    }
    onSessionActivatedCallback = onSessionActivated
    return effectiveRequestID
}

/**
 * Promotes Opening to Active only when both activeRequestID and the Opening lifecycle hold this
 * requestID; otherwise it returns null and leaves everything as it was. activeRequestID is
 * cleared, so request-scoped calls for this request are ignored from here on.
 */
internal fun PlayerManager.activateSession(
    requestID: UUID,
    transport: PlaybackTransportState,
): UUID? {
    val lifecycle = playbackLifecycleState as? PlaybackLifecycleState.Opening ?: return null
    if (activeRequestID != requestID || lifecycle.requestID != requestID) {
        return null
    }

    val sessionID = UUID.randomUUID()
    activeSessionID = sessionID
    update {
        it.copy(
            activeRequestID = null,
            playbackLifecycleState = PlaybackLifecycleState.Active(
                sessionID = sessionID,
                transport = transport,
            ),
        )
    }
    onSessionActivatedCallback?.invoke(requestID, sessionID)
    // Cleared after one call, so the callback fires at most once per request.
    onSessionActivatedCallback = null
    return sessionID
}

/**
 * Ignored unless this request is still pending; once activated, activeRequestID is null and
 * failures must come through failSession instead.
 */
internal fun PlayerManager.failRequest(requestID: UUID, failure: PlaybackFailure) {
    if (activeRequestID != requestID) {
        return
    }

    limitManager.get().setIsWatching(false)
    activeSessionID = null
    playbackBindings = null
    onSessionActivatedCallback = null

    update {
        it.copy(
            activeRequestID = null,
            playbackLifecycleState = PlaybackLifecycleState.Failed(
                requestID = requestID,
                failure = failure,
            ),
            playbackSession = null,
            interactionState = InteractionState.Hidden,
        )
    }
}

/**
 * Guarded by the session ID rather than the request ID, and leaves activeRequestID untouched.
 */
internal fun PlayerManager.failSession(sessionID: UUID, failure: PlaybackFailure) {
    if (activeSessionID != sessionID) {
        return
    }

    limitManager.get().setIsWatching(false)
    // Failed requires a request ID; with no playbackSession a random one is used, which matches no
    // real request.
    val requestID = playbackSession?.requestID ?: UUID.randomUUID()
    activeSessionID = null
    playbackBindings = null
    onSessionActivatedCallback = null

    update {
        it.copy(
            playbackLifecycleState = PlaybackLifecycleState.Failed(
                requestID = requestID,
                failure = failure,
            ),
            playbackSession = null,
            interactionState = InteractionState.Hidden,
        )
    }
}

/**
 * Applies only while Active and only when both the stored session ID and the lifecycle's session
 * ID equal the caller's.
 */
internal fun PlayerManager.setTransport(sessionID: UUID, transport: PlaybackTransportState) {
    val lifecycle = playbackLifecycleState as? PlaybackLifecycleState.Active ?: return
    if (activeSessionID != sessionID || lifecycle.sessionID != sessionID) {
        return
    }

    // Read before the update, because the Ended branch compares against it.
    val previousTransport = lifecycle.transport
    update {
        it.copy(
            playbackLifecycleState = PlaybackLifecycleState.Active(
                sessionID = sessionID,
                transport = transport,
            ),
        )
    }
    when (transport) {
        PlaybackTransportState.Playing -> {
            zapManager.get().scheduleLiveInfoHideIfPlaybackStarted(sessionID)
            recordCurrentLivePlaybackIfNeeded(sessionID)
            limitManager.get().setIsWatching(true)
        }
        PlaybackTransportState.Ended -> {
            limitManager.get().setIsWatching(false)
            markOnDemandPlaybackCompletedIfPossible()
            // Advances only on the first transition into Ended, so a repeated Ended report does
            // not start a second advance.
            if (previousTransport != PlaybackTransportState.Ended && nextEpisode != null) {
                scope.launch {
                    advanceToNextEpisode(sessionID)
                }
            }
        }
        else -> Unit
    }
}

/**
 * Does nothing for live content.
 */
internal fun PlayerManager.markOnDemandPlaybackCompletedIfPossible() {
    if (playbackSession?.contentKind == PlaybackContentKind.LIVE) {
        return
    }

    // Longest known positive duration, or a nominal one when none is known.
    val completedDuration = listOf(
        duration,
        playbackSession?.expectedDuration ?: 0.0,
        currentPosition,
    )
        .filter { it.isFinite() && it > 0.0 }
        .maxOrNull()
        ?: 5.0

    // Example: duration 0, expectedDuration 1800, currentPosition 1795.5 gives 1800; if every
    // value is zero, negative or NaN, 5.0 is used. position is set to 1.0, while currentPosition
    // takes the chosen duration.
    update {
        it.copy(
            duration = completedDuration,
            position = 1.0,
            currentPosition = completedDuration,
        )
    }
}

internal fun PlayerManager.showControls(sessionID: UUID) {
    if (activeSessionID != sessionID) return
    update { it.copy(interactionState = InteractionState.Controls) }
    bumpControlsActivity()
}

internal fun PlayerManager.hideControls(sessionID: UUID) {
    if (activeSessionID != sessionID) return
    update { it.copy(interactionState = InteractionState.Hidden) }
}

internal fun PlayerManager.openPicker(sessionID: UUID, kind: TrackPickerKind) {
    if (activeSessionID != sessionID) return
    update { it.copy(interactionState = InteractionState.Picker(kind)) }
    bumpControlsActivity()
}

/**
 * Only a Picker falls back to Controls; any other state is kept, but activity is bumped either
 * way.
 */
internal fun PlayerManager.closePicker(sessionID: UUID) {
    if (activeSessionID != sessionID) return
    update {
        if (it.interactionState is InteractionState.Picker) {
            it.copy(interactionState = InteractionState.Controls)
        } else {
            it
        }
    }
    bumpControlsActivity()
}

internal fun PlayerManager.showLiveInfo(sessionID: UUID? = null) {
    if (!canUpdateLiveInfo(sessionID)) return
    update { it.copy(interactionState = InteractionState.LiveInfo) }
    bumpControlsActivity()
}

internal fun PlayerManager.hideLiveInfo(sessionID: UUID? = null) {
    if (!canUpdateLiveInfo(sessionID)) return
    update {
        if (it.interactionState == InteractionState.LiveInfo) {
            it.copy(interactionState = InteractionState.Hidden)
        } else {
            it
        }
    }
}

/**
 * With a session ID, the ID must match exactly. Without one, changes are allowed while Opening or
 * Failed, while Active only if a session ID is held, and never while Idle.
 */
private fun PlayerManager.canUpdateLiveInfo(sessionID: UUID?): Boolean {
    if (sessionID != null) {
        return activeSessionID == sessionID
    }

    return when (playbackLifecycleState) {
        PlaybackLifecycleState.Idle -> false
        is PlaybackLifecycleState.Opening -> true
        is PlaybackLifecycleState.Failed -> true
        is PlaybackLifecycleState.Active -> activeSessionID != null
    }
}

internal fun PlayerManager.beginScrubbing(sessionID: UUID, position: Double) {
    if (activeSessionID != sessionID) return
    update { it.copy(interactionState = InteractionState.Scrubbing(position)) }
    bumpControlsActivity()
}

/**
 * Clamps the draft to the range from 0 to duration. With duration 100, a draft of 95 and a delta
 * of 10 give 100, and a draft of 10 with a delta of -15 gives 0. Does nothing unless a session is
 * active and scrubbing is in progress.
 */
internal fun PlayerManager.updateSeekDelta(delta: Double) {
    val sessionID = activeSessionID ?: return
    val current = interactionState as? InteractionState.Scrubbing ?: return
    val nextPosition = maxOf(0.0, minOf(duration, current.draftPosition + delta))
    updateScrubDraft(sessionID, nextPosition)
}

internal fun PlayerManager.updateScrubDraft(sessionID: UUID, position: Double) {
    if (activeSessionID != sessionID || interactionState !is InteractionState.Scrubbing) return
    update { it.copy(interactionState = InteractionState.Scrubbing(position)) }
    bumpControlsActivity()
}

/**
 * Seeks to the draft position, then returns to Controls.
 */
internal fun PlayerManager.commitScrub(sessionID: UUID) {
    val current = interactionState as? InteractionState.Scrubbing ?: return
    if (activeSessionID != sessionID) return
    seekTo(current.draftPosition)
    update { it.copy(interactionState = InteractionState.Controls) }
    bumpControlsActivity()
}

/**
 * Returns to Controls without seeking, so the draft position is discarded.
 */
internal fun PlayerManager.cancelScrub(sessionID: UUID) {
    if (activeSessionID != sessionID || interactionState !is InteractionState.Scrubbing) return
    update { it.copy(interactionState = InteractionState.Controls) }
    bumpControlsActivity()
}

/**
 * A counter that increases on each interaction change, letting observers tell successive bursts of
 * activity apart.
 */
internal fun PlayerManager.bumpControlsActivity() {
    update { it.copy(controlsActivityID = it.controlsActivityID + 1) }
}
