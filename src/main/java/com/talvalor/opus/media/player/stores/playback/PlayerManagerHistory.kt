/*
 * Records what the user watches. Live channels go to a recently-watched list, and movies and
 * series episodes become continue-watching records. A snapshot is built from the current position
 * and duration and applied at once to the local raw and lean lists. It is then pushed to the
 * server in a coroutine that waits for any earlier save, so saves reach the server in call order.
 * Record ids that the raw index marks as stale are queued per playlist and deleted after a
 * successful push. The periodic path is throttled, while persistCurrentPlaybackState saves
 * whenever a snapshot exists and can refresh from the server afterwards.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.core.network.ApiError
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.stores.content.ContinueWatchingMatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.launch

private const val MILLIS_PER_SECOND = 1000.0
private const val CONTINUE_WATCHING_SHOW_THRESHOLD = 0.85
private const val MOVIES_STREAM_TYPE = "movies"

/**
 * The custom getter builds a new SimpleDateFormat on every access, so no formatter instance, which
 * holds mutable state, is shared between calls.
 */
private val iso8601Formatter: SimpleDateFormat
    get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

/**
 * Pushes only if the session still carries the given sessionID. The request id is stored before
 * launching, so a repeat call for the same request returns early even while the push is still in
 * flight.
 */
internal fun PlayerManager.recordCurrentLivePlaybackIfNeeded(sessionID: UUID) {
    val session = playbackSession ?: return
    val channel = selectedLive ?: return
    if (!recordsCurrentLivePlayback || session.contentKind != PlaybackContentKind.LIVE) return
    if (session.sessionID != sessionID) return
    if (recentlyWatchedRequestID == session.requestID) return

    recentlyWatchedRequestID = session.requestID
    scope.launch { pushRecentlyWatched(channel) }
}

internal fun PlayerManager.pushContinueWatchingIfThrottleAllows() {
    if (playbackSession?.contentKind == PlaybackContentKind.LIVE) return

    val now = System.currentTimeMillis()
    // At most one push per minute
    lastContinueWatchingPushAtMs?.let { if (now - it < PlayerManager.CONTINUE_WATCHING_PUSH_THROTTLE_MS) return }

    val snapshot = currentContinueWatchingSnapshot() ?: return
    // The timestamp is set only once a snapshot exists, so a null snapshot does not delay the next
    // attempt. It marks the attempt, not a successful save.
    lastContinueWatchingPushAtMs = now
    persistContinueWatching(snapshot, refreshAfterSave = false)
}

/**
 * Unlike recordCurrentLivePlaybackIfNeeded, the live branch does not check
 * recentlyWatchedRequestID, so each call pushes again.
 */
internal fun PlayerManager.persistCurrentPlaybackState(refreshAfterSave: Boolean) {
    val session = playbackSession ?: return
    if (session.contentKind == PlaybackContentKind.LIVE) {
        selectedLive?.takeIf { recordsCurrentLivePlayback }?.let {
            scope.launch { pushRecentlyWatched(it) }
        }
        return
    }
    val snapshot = currentContinueWatchingSnapshot() ?: return
    persistContinueWatching(snapshot, refreshAfterSave)
}

internal fun PlayerManager.currentContinueWatchingSnapshot(): ContinueWatchingItem? {
    val session = playbackSession ?: return null
    val video = playingVideo ?: return null
    val streamURL = video.streamUrl?.takeIf { it.isNotEmpty() } ?: return null
    // For example, 30 s into a 1200 s video gives progress 0.025, currentTime 30000 ms,
    // remainingTime 1170000 ms and show true. At 1100 s, progress is about 0.917, which is at
    // least 0.85, so show is false.
    if (!duration.isFinite() || !currentPosition.isFinite() || duration <= 0.0) return null
    val progress = currentPosition / duration
    // Positions under five seconds are not worth resuming
    if (!progress.isFinite() || currentPosition < PlayerManager.CONTINUE_WATCHING_MINIMUM_PLAYBACK_SECONDS) return null
    val clampedProgress = progress.coerceIn(0.0, 1.0)
    // Capping at duration keeps currentTime from passing the end, so remainingTime is never below
    // zero.
    val currentTimeMilliseconds = minOf(currentPosition, duration) * MILLIS_PER_SECOND
    val durationMilliseconds = duration * MILLIS_PER_SECOND
    // Every non-series kind is stored under the movies stream type.
    val isSeries = session.contentKind == PlaybackContentKind.SERIES

    return ContinueWatchingItem(
        name = video.name ?: session.title,
        streamName = if (isSeries) session.metadataSubtitle else null,
        streamType = if (isSeries) StreamType.SERIES.rawValue else MOVIES_STREAM_TYPE,
        streamUrl = streamURL,
        streamIcon = video.image ?: video.logo,
        streamId = video.streamId,
        currentTime = currentTimeMilliseconds,
        duration = durationMilliseconds,
        position = clampedProgress,
        remainingTime = maxOf(durationMilliseconds - currentTimeMilliseconds, 0.0),
        target = currentTimeMilliseconds,
        show = clampedProgress < CONTINUE_WATCHING_SHOW_THRESHOLD,
        updatedAt = iso8601Formatter.format(Date())
    )
}

internal fun PlayerManager.persistContinueWatching(
    snapshot: ContinueWatchingItem,
    refreshAfterSave: Boolean
) {
    // If any required field is missing, both the local update and the push are skipped.
    val playlistID = playlistManager.get().selectedPlaylistId ?: return
    val name = snapshot.name ?: return
    val streamType = snapshot.streamType ?: return
    val streamURL = snapshot.streamUrl ?: return
    val currentTime = snapshot.currentTime ?: return
    val duration = snapshot.duration ?: return
    val position = snapshot.position ?: return
    val staleRecordIDs = continueWatchingRawIndex.staleRecordIDs(snapshot)
    // Stale ids build up per playlist until deleteStaleContinueWatchingRecords clears them after a
    // successful push.
    continueWatchingCleanupIDsByPlaylist.getOrPut(playlistID) { mutableSetOf() }
        .addAll(staleRecordIDs)
    applyLocalContinueWatchingUpdate(snapshot)
    // The local lists are already updated at this point. Only the network push waits on the
    // previous job.
    val priorPersistence = continueWatchingSaveJob
    continueWatchingSaveJob = scope.launch {
        priorPersistence?.join()
        try {
            continueWatchingApi.pushContinueWatching(
                playlistId = playlistID,
                name = name,
                categoryId = snapshot.categoryId,
                streamName = snapshot.streamName,
                streamType = streamType,
                streamURL = streamURL,
                streamImage = snapshot.streamIcon,
                currentTime = currentTime,
                duration = duration,
                remainingTime = snapshot.remainingTime,
                position = position,
                target = snapshot.target,
                show = snapshot.show,
                streamId = snapshot.streamId
            )
            deleteStaleContinueWatchingRecords(playlistID)
            if (refreshAfterSave) refreshContinueWatching(playlistID)
        } catch (error: ApiError) {
        }
    }
}

internal suspend fun PlayerManager.deleteStaleContinueWatchingRecords(playlistID: String) {
    // Iterates over a copy, so removing ids from the live set inside the loop is allowed. Ids
    // whose delete fails remain queued.
    val cleanupIDs = continueWatchingCleanupIDsByPlaylist[playlistID].orEmpty().toList()
    for (cwID in cleanupIDs) {
        try {
            continueWatchingApi.deleteSingleContinueWatching(playlistID, cwID)
            continueWatchingCleanupIDsByPlaylist[playlistID]?.remove(cwID)
        } catch (error: ApiError) {
        }
    }
    if (continueWatchingCleanupIDsByPlaylist[playlistID].isNullOrEmpty()) {
        continueWatchingCleanupIDsByPlaylist.remove(playlistID)
    }
}

internal fun PlayerManager.applyLocalContinueWatchingUpdate(snapshot: ContinueWatchingItem) {
    val nextRaw = continueWatchingRaw.toMutableList()
    // An exact stream match lends its record id so the update replaces it
    val retainedSnapshot = nextRaw.firstOrNull {
        it.streamUrl == snapshot.streamUrl &&
            ContinueWatchingMatcher.normalizedStreamType(it.streamType) ==
            ContinueWatchingMatcher.normalizedStreamType(snapshot.streamType)
    }
        ?.let { snapshot.copy(objectId = it.objectId) }
        ?: snapshot
    // The broader representsSameContent match removes older entries, and then the new snapshot
    // goes first.
    nextRaw.removeAll { ContinueWatchingMatcher.representsSameContent(it, snapshot) }
    nextRaw.add(0, retainedSnapshot)

    // The lean list is matched by name only. A snapshot with a null name removes nothing.
    val nextLean = continueWatchingLean.filterNot {
        val snapshotName = snapshot.name
        snapshotName != null && it.name == snapshotName
    }.toMutableList()
    // Items with show false are dropped from the lean list but kept in the raw list.
    if (snapshot.show == true) {
        nextLean.add(0, retainedSnapshot)
    }

    // The PlayerManager lists and homeManager are both updated, so they stay in step until the
    // next server refresh.
    setContinueWatching(nextRaw, nextLean)
    homeManager.get().setContinueWatching(nextLean)
}

internal suspend fun PlayerManager.pushRecentlyWatched(channel: Channel) {
    val playlistID = playlistManager.get().selectedPlaylistId ?: return
    val name = channel.name ?: return
    val streamURL = channel.streamUrl?.takeIf { it.isNotEmpty() } ?: return
    try {
        recentlyWatchedApi.pushRecentlyWatched(
            playlistId = playlistID,
            name = name,
            streamURL = streamURL,
            streamImage = channel.streamIcon ?: channel.image,
            categoryId = channel.categoryId,
            epgId = channel.epgChannelId,
            streamId = channel.streamId
        )
        // After the push, the whole list is fetched and replaces the home list. If either call
        // throws ApiError, the home list is left as it was.
        val response = recentlyWatchedApi.fetchRecentlyWatched(playlistID)
        homeManager.get().setRecentlyWatching(response.recentlyWatched?.rw ?: emptyList())
    } catch (error: ApiError) {
    }
}

internal suspend fun PlayerManager.refreshContinueWatching(playlistID: String) {
    try {
        val response = continueWatchingApi.fetchContinueWatching(playlistID)
        // The response is discarded if the selected playlist changed while the fetch was running.
        if (playlistManager.get().selectedPlaylistId != playlistID) return
        val raw = response.cws?.raw ?: emptyList()
        val lean = response.cws?.lean ?: emptyList()
        homeManager.get().setContinueWatching(lean)
        setContinueWatching(raw, lean)
    } catch (error: ApiError) {
    }
}
