package com.talvalor.opus.media.player.stores.playback

import kotlinx.coroutines.delay

// Syncs track options after the delay, unless the request is no longer current or no longer pending.
internal suspend fun PlaybackEngineController.scheduleTrackOptionsSyncTask(delaySeconds: Double, request: EnginePlaybackRequestState) {
    // Truncates to whole milliseconds: 0.0015 s waits 1 ms.
    delay((delaySeconds * 1000.0).toLong())
    if (!currentRequestMatches(request)) return
    if (pendingTrackSyncRequestID != request.requestID) return
    // Cleared before syncing, so a second task for the same request skips.
    pendingTrackSyncRequestID = null
    syncTrackOptions(request)
}
