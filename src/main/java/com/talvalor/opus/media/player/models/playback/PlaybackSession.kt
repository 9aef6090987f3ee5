/*
 * Holds one playback attempt as an immutable value, combining descriptive and timing fields taken
 * from a PlaybackRequest with session, request and optional recovery identifiers. The secondary
 * constructor copies those request fields directly, while the caller supplies the identifiers.
 */
package com.talvalor.opus.media.player.models.playback

import java.util.UUID

data class PlaybackSession(
    val id: String,
    val sessionID: UUID,
    val requestID: UUID,
    val title: String,
    val metadataSubtitle: String?,
    val summary: String?,
    val contentKind: PlaybackContentKind,
    val canonicalURL: String,
    val startPosition: Double?,
    val expectedDuration: Double?,
    val timelineOffset: Double,
    val seriesContext: SeriesPlaybackContext?,
    val recoveryToken: UUID?
) {
    /**
     * The identifiers come from the caller rather than the request, so one request can back
     * sessions with different IDs. The recovery token defaults to null when the caller omits it.
     */
    constructor(
        request: PlaybackRequest,
        sessionID: UUID,
        requestID: UUID,
        recoveryToken: UUID? = null
    ) : this(
        id = request.id,
        sessionID = sessionID,
        requestID = requestID,
        title = request.title,
        metadataSubtitle = request.metadataSubtitle,
        summary = request.summary,
        contentKind = request.contentKind,
        canonicalURL = request.canonicalURL,
        startPosition = request.startPosition,
        expectedDuration = request.expectedDuration,
        timelineOffset = request.timelineOffset,
        seriesContext = request.seriesContext,
        recoveryToken = recoveryToken
    )
}
