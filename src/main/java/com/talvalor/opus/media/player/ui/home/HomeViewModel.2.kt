package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.ContinueWatchingMatcher
import com.talvalor.opus.media.player.stores.playback.PlayerManager

/**
 * The section key keeps focus IDs distinct when one item shows in several sections, e.g. "recent"
 * and "42" give "recent_42".
 */
fun homeFocusID(sectionKey: String, item: HomeItemConvertible): String =
    "${sectionKey}_${item.homeItemRenderKey}"

fun homeItemProgress(
    playerManager: PlayerManager,
    item: HomeItemConvertible,
    showProgress: Boolean,
): Double? {
    // Live items never get a progress value.
    if (ContinueWatchingMatcher.normalizedStreamType(item.homeItemStreamType) == StreamType.LIVE.rawValue) return null
    val exactProgress = item.homeItemPosition
    // A stored position wins only when positive and shown; null or 0.0 falls back to the player
    // manager. 1.7 is clamped to 1.0.
    if (showProgress && exactProgress != null && exactProgress > 0.0) {
        return exactProgress.coerceIn(0.0, 1.0)
    }
    return playerManager.continueWatchingProgress(
        streamURL = item.homeItemStreamURL,
        streamId = item.homeItemStreamId,
        streamType = item.homeItemStreamType,
    )
}
