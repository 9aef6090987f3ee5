/*
 * Turns live channels, on-demand details, series episodes and recovery attempts into a
 * PlaybackRequest and starts it on the PlayerManager. Every start path ends in the startPlayback
 * overload that takes a requestID: it checks the playback limit, calls beginPlaybackRequest, may
 * present the full-screen player, activates a session only while the lifecycle is still Opening
 * for that same request, and then gives the engine its request state. Live channels first update
 * selectedLive and zap state. Episode advance blocks a second advance with
 * episodeAdvanceSourceSessionID and persists the finished episode's snapshot only after the next
 * episode has started. An unusable URL skips the request flow, closes the player and publishes a
 * Failed lifecycle state.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.models.playback.PlaybackFailure
import com.talvalor.opus.media.player.models.playback.PlaybackFailureStage
import com.talvalor.opus.media.player.models.playback.PlaybackIntent
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.models.playback.PlaybackRequest
import com.talvalor.opus.media.player.models.playback.PlaybackSession
import com.talvalor.opus.media.player.models.playback.PlaybackTransportState
import com.talvalor.opus.media.player.models.playback.SeriesPlaybackContext
import com.talvalor.opus.media.player.models.playback.WaitingReason
import com.talvalor.opus.media.player.stores.support.PaywallManager

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Updates live selection and zap state without starting playback; prepareLivePlaybackStateIfNeeded
 * does nothing unless the channel's stream type maps to LIVE.
 */
fun PlayerManager.updateLivePlaybackContext(
    channel: Channel,
    options: LivePlaybackOptions,
) {
    prepareLivePlaybackStateIfNeeded(
        channel = channel,
        contentKind = playbackContentKind(channel.streamType),
        recordsRecentlyWatched = options.recordsRecentlyWatched,
        zapScope = options.zapScope
    )
}

fun PlayerManager.setLiveFromZap(live: Channel?) {
    // A null channel only clears selectedLive; nothing here stops the current playback.
    if (live == null) {
        update { it.copy(selectedLive = null) }
        return
    }
    update { it.copy(selectedLive = live) }
    // Playback is launched in scope, so this returns before the start finishes and the Boolean
    // result is dropped.
    scope.launch { startPlayback(live, LivePlaybackOptions.BACKGROUND_ZAP) }
}

fun PlayerManager.promoteCurrentLivePreviewPlayback() {
    update { it.copy(recordsCurrentLivePlayback = true) }
    zapManager.get().showLiveInfo(playbackSession?.sessionID)
    // Live info is shown even when the lifecycle is not Active; the recording step below is
    // reached only for an Active session whose transport is Playing.
    val active = playbackLifecycleState as? PlaybackLifecycleState.Active ?: return
    if (active.transport == PlaybackTransportState.Playing) {
        recordCurrentLivePlaybackIfNeeded(active.sessionID)
    }
}

/**
 * Passing a null requestID leaves the choice of request ID to beginPlaybackRequest.
 */
suspend fun PlayerManager.startPlayback(
    request: PlaybackRequest,
    presentFullScreen: Boolean = true,
): Boolean = startPlayback(
    request = request,
    requestID = null,
    presentFullScreen = presentFullScreen,
    recoveryToken = null
)

suspend fun PlayerManager.startPlayback(
    request: PlaybackRequest,
    requestID: UUID?,
    presentFullScreen: Boolean = true,
    recoveryToken: UUID? = null,
    preserveLiveInfo: Boolean = false,
    onSessionActivated: ((UUID, UUID) -> Unit)? = null,
): Boolean {
    // Background starts (presentFullScreen false) fail here without showing the paywall.
    if (!limitManager.get().canStartPlaybackAfterRevenueCatSync()) {
        if (presentFullScreen) {
            paywallManager.get().present(source = PaywallManager.Source.LIMIT_EXPIRED)
        }
        return false
    }
    val effectiveRequestID = beginPlaybackRequest(
        requestID = requestID,
        contentKind = request.contentKind,
        preserveLiveInfo = preserveLiveInfo,
        onSessionActivated = onSessionActivated
    )
    if (presentFullScreen) {
        navigation.presentPlayback(request.contentKind == PlaybackContentKind.LIVE)
    }
    activatePlaybackSession(
        request = request,
        requestID = effectiveRequestID,
        recoveryToken = recoveryToken
    )
    // Returns true only if a session is active and it belongs to this request. If activation
    // bailed, or a newer request replaced this one during presentation, the result is false.
    return activeSessionID != null && playbackSession?.requestID == effectiveRequestID
}

private fun PlayerManager.activatePlaybackSession(
    request: PlaybackRequest,
    requestID: UUID,
    recoveryToken: UUID?,
) {
    val opening = playbackLifecycleState as? PlaybackLifecycleState.Opening
        ?: return
    // Drops a stale activation: another request may have become active, or the Opening state may
    // belong to a different request ID.
    if (activeRequestID != requestID || opening.requestID != requestID) return
    // A null from activateSession leaves no session and does not reach the engine. A new session
    // starts in Waiting(INITIAL) with intent PLAY.
    val sessionID = activateSession(
        requestID = requestID,
        transport = PlaybackTransportState.Waiting(
            reason = WaitingReason.INITIAL,
            intent = PlaybackIntent.PLAY,
        )
    ) ?: return
    val session = PlaybackSession(
        request = request,
        sessionID = sessionID,
        requestID = requestID,
        recoveryToken = recoveryToken,
    )
    // The session is stored before the engine update, and the engine's URL, start position,
    // duration and timeline offset all come from that session.
    setPlaybackSession(session)
    engineController.get().updatePlayback(
        EnginePlaybackRequestState(
            url = session.canonicalURL,
            sessionID = sessionID,
            requestID = requestID,
            startPosition = session.startPosition,
            expectedDuration = session.expectedDuration,
            timelineOffset = session.timelineOffset,
            contentKind = session.contentKind,
            recoveryToken = recoveryToken,
        )
    )
}

/**
 * The start position comes from the continue-watching lean index, and the stream type falls back
 * to detail.type when streamType is null.
 */
suspend fun PlayerManager.startPlayback(detail: ContentDetail): Boolean {
    val streamUrl = playbackURL(detail.streamUrl) ?: run {
        // When no playback URL can be built, playingVideo is left unchanged.
        failValidationDirectly()
        return false
    }
    // playingVideo is set before the start attempt, so it stays set even if starting fails.
    update { it.copy(playingVideo = detail) }
    return startPlayback(
        PlaybackRequest(
            id = detail.id,
            title = detail.name.orEmpty(),
            metadataSubtitle = null,
            summary = detail.plot ?: detail.info?.plot,
            contentKind = playbackContentKind(detail.streamType),
            canonicalURL = streamUrl,
            startPosition = continueWatchingStartTime(
                streamURL = detail.streamUrl,
                streamID = detail.streamId,
                streamType = detail.streamType ?: detail.type
            ),
        )
    )
}

suspend fun PlayerManager.startPlayback(
    episode: EpisodeData,
    detail: ContentDetail,
): Boolean {
    // A detail with null seasons gives the series context an empty season list.
    val seriesContext = SeriesPlaybackContext.create(
        detail,
        detail.seasons.orEmpty(),
        episode
    )
    val request = playbackRequest(
        episode = episode,
        parent = detail,
        seriesContext = seriesContext
    ) ?: run {
        failValidationDirectly()
        return false
    }
    update { it.copy(playingVideo = playbackDetail(episode, detail)) }
    return startPlayback(request)
}

suspend fun PlayerManager.startPlayback(
    channel: Channel,
    options: LivePlaybackOptions = LivePlaybackOptions.FULLSCREEN,
): Boolean {
    val streamUrl = playbackURL(channel.streamUrl) ?: run {
        failValidationDirectly()
        return false
    }
    val contentKind = playbackContentKind(channel.streamType)
    val request = PlaybackRequest(
        id = channel.id,
        title = channel.name.orEmpty(),
        metadataSubtitle = null,
        summary = channel.plot,
        contentKind = contentKind,
        canonicalURL = streamUrl,
        startPosition = continueWatchingStartTime(channel),
    )
    // The ID is created here so the activation callback can tell whether the session it hears
    // about belongs to this start.
    val requestID = UUID.randomUUID()
    // Live state (selectedLive, recording flag, zap scope, neighbours) is set before the request
    // begins.
    prepareLivePlaybackStateIfNeeded(
        channel = channel,
        contentKind = contentKind,
        recordsRecentlyWatched = options.recordsRecentlyWatched,
        zapScope = options.zapScope,
    )
    return startPlayback(
        request = request,
        requestID = requestID,
        presentFullScreen = options.presentFullScreen,
        preserveLiveInfo = options.preserveLiveInfo,
        onSessionActivated = { activatedRequestID, activatedSessionID ->
            if (activatedRequestID == requestID && options.showsLiveInfoOnStart) {
                zapManager.get().showLiveInfo(activatedSessionID)
            }
        }
    )
}

private fun PlayerManager.failValidationDirectly() {
    // The player is closed before the failure is published, so the Failed state is not overwritten
    // by the closing.
    closePlayer()
    val failure = PlaybackFailure(
        stage = PlaybackFailureStage.VALIDATION,
        message = strings.get(R.string.playback_url_is_missing),
        recoverable = true
    )
    update {
        it.copy(
            playbackLifecycleState = PlaybackLifecycleState.Failed(
                requestID = UUID.randomUUID(),
                failure = failure
            )
        )
    }
}

suspend fun PlayerManager.advanceToNextEpisode(
    expectedSessionID: UUID? = null,
): Boolean {
    // An advance is already in flight.
    if (episodeAdvanceSourceSessionID != null) return false
    val sourceSession = playbackSession ?: return false
    // A caller holding an older session ID cannot advance the episode that is playing now.
    if (expectedSessionID != null && expectedSessionID != sourceSession.sessionID) return false
    val context = sourceSession.seriesContext ?: return false
    // A null from advanced() (no next episode) ends the attempt before the in-flight flag is set.
    val advancedContext = context.advanced() ?: return false
    val request = playbackRequest(
        episode = advancedContext.currentEpisode,
        parent = advancedContext.parent,
        seriesContext = advancedContext
    ) ?: return false
    // The flag is set before the first suspension point, and the finally block clears it on every
    // exit, including failure and exceptions.
    episodeAdvanceSourceSessionID = sourceSession.sessionID
    try {
        // The outgoing positions are captured before completion marking and snapshotting, then
        // written back, so state keeps the finished episode's timeline after those calls.
        val outgoingTimeline = Triple(currentPosition, position, duration)
        markOnDemandPlaybackCompletedIfPossible()
        val completedSnapshot = currentContinueWatchingSnapshot()
        update {
            it.copy(
                currentPosition = outgoingTimeline.first,
                position = outgoingTimeline.second,
                duration = outgoingTimeline.third
            )
        }
        val nextEpisode = advancedContext.currentEpisode
        val nextPlaybackDetail = playbackDetail(nextEpisode, advancedContext.parent)
        // If the next episode fails to start, the completed snapshot is not persisted and
        // playingVideo keeps the previous episode.
        if (!startPlayback(request = request, presentFullScreen = false)) return false
        if (completedSnapshot != null) {
            persistContinueWatching(completedSnapshot, false)
        }
        update { it.copy(playingVideo = nextPlaybackDetail) }
        syncPreviewSelectionAfterEpisodeAdvance(
            episode = nextEpisode,
            parent = advancedContext.parent
        )
        return true
    } finally {
        episodeAdvanceSourceSessionID = null
    }
}

fun PlayerManager.trailerDeepLink(detail: ContentDetail?): String? {
    // Trimming makes a whitespace-only trailer count as missing. For example, "  X  " becomes "X",
    // while "   " returns null.
    val raw = detail?.trailer?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val youtubeID = youtubeTrailerIdentifier(raw)
    return youtubeID?.let { "youtube://watch/$it" } ?: raw
}

/**
 * Rebuilds the request from the current session with a new start position, keeping the content
 * kind and series context. It never presents full screen, and it gets a fresh request ID when the
 * caller gives none.
 */
suspend fun PlayerManager.recoverPlayback(
    startPosition: Double?,
    recoveryRequestID: UUID? = null,
    recoveryToken: UUID? = null,
): Boolean {
    val session = playbackSession ?: return false
    val request = PlaybackRequest(
        id = session.id,
        title = session.title,
        metadataSubtitle = session.metadataSubtitle,
        summary = session.summary,
        contentKind = session.contentKind,
        canonicalURL = session.canonicalURL,
        startPosition = startPosition,
        seriesContext = session.seriesContext,
    )
    return startPlayback(
        request = request,
        requestID = recoveryRequestID ?: UUID.randomUUID(),
        presentFullScreen = false,
        recoveryToken = recoveryToken,
    )
}

/**
 * Returns null when the episode has no streamUrl or playbackURL rejects it. The title is the
 * series name, and the summary falls back from the episode overview to the parent plot, then to
 * parent.info.plot.
 */
fun PlayerManager.playbackRequest(
    episode: EpisodeData,
    parent: ContentDetail,
    seriesContext: SeriesPlaybackContext? = null,
): PlaybackRequest? {
    val selectedURL = episode.streamUrl ?: return null
    val streamURL = playbackURL(selectedURL) ?: return null
    return PlaybackRequest(
        id = episode.id,
        title = parent.name.orEmpty(),
        metadataSubtitle = episodeMetadataSubtitle(episode),
        summary = episode.overview ?: parent.plot ?: parent.info?.plot,
        contentKind = PlaybackContentKind.SERIES,
        canonicalURL = streamURL,
        startPosition = continueWatchingEpisodeStartTime(selectedURL),
        seriesContext = seriesContext,
    )
}

private fun PlayerManager.syncPreviewSelectionAfterEpisodeAdvance(
    episode: EpisodeData,
    parent: ContentDetail,
) {
    val preview = previewManager.get()
    // The preview matches by streamId when the parent has one, otherwise by name. When both are
    // empty nothing matches and the preview is left alone.
    val previewMatchesSeries = when {
        !parent.streamId.isNullOrEmpty() -> preview.previewObj?.streamId == parent.streamId
        parent.streamId.isNullOrEmpty() && !parent.name.isNullOrEmpty() ->
            preview.previewObj?.name == parent.name
        else -> false
    }
    if (!previewMatchesSeries) return
    // Selects the first season with an episode whose non-empty streamUrl equals the new one, or
    // whose id matches (&& binds tighter than ||). If no season matches, the season is kept but
    // the episode is still selected.
    preview.seasons
        .firstOrNull { season ->
            season.episodes?.any { candidate ->
                candidate.streamUrl?.isNotEmpty() == true && candidate.streamUrl == episode.streamUrl ||
                    candidate.id == episode.id
            } == true
        }
        ?.let { preview.setSelectedSeason(it) }
    preview.setSelectedEpisode(episode)
}

private fun PlayerManager.continueWatchingStartTime(channel: Channel): Double? {
    // Only continue-watching channels resume. The channel's own time fields are tried first, then
    // the lean index lookup.
    if (channel.isCw != true) return null
    ContinueWatchingItem(
        currentTime = channel.currentTime,
        duration = channel.durationValue,
        position = channel.position,
    ).playbackStartTime?.let { return it }
    return continueWatchingStartTime(channel.streamUrl, channel.streamId, channel.streamType)
}

private fun PlayerManager.continueWatchingStartTime(
    streamURL: String?,
    streamID: String?,
    streamType: String?,
) = continueWatchingLeanIndex.matchedItem(streamURL, streamID, streamType)
    ?.playbackStartTime

/**
 * Series lookups go by URL only against the raw index, and a match with show not equal to true
 * gives no start time.
 */
private fun PlayerManager.continueWatchingEpisodeStartTime(streamURL: String?): Double? {
    val item = continueWatchingRawIndex.matchedItem(
        streamURL = streamURL,
        streamId = null,
        streamType = StreamType.SERIES.rawValue,
    )?.takeIf { it.show == true } ?: return null
    return item.playbackStartTime
}

private fun PlayerManager.prepareLivePlaybackStateIfNeeded(
    channel: Channel,
    contentKind: PlaybackContentKind,
    recordsRecentlyWatched: Boolean,
    zapScope: ZapScope?,
) {
    if (contentKind != PlaybackContentKind.LIVE) return
    val zap = zapManager.get()
    // A null zapScope keeps the zap manager's existing scope.
    zapScope?.let { zap.zapScope = it }
    update {
        it.copy(
            selectedLive = channel,
            recordsCurrentLivePlayback = recordsRecentlyWatched
        )
    }
    // Neighbours are primed after selectedLive is updated and the zap manager is prepared for live
    // playback.
    zap.prepareForLivePlayback()
    zap.primeNeighbors(channel)
}
