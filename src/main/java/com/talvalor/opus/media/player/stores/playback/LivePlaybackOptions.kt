/*
 * Bundles the flags that shape how a live channel opens, with preset combinations for fullscreen,
 * docked preview, background zapping and favorites fullscreen.
 */
package com.talvalor.opus.media.player.stores.playback

data class LivePlaybackOptions(
    val presentFullScreen: Boolean,
    val preserveLiveInfo: Boolean,
    val showsLiveInfoOnStart: Boolean,
    val recordsRecentlyWatched: Boolean,
    val zapScope: ZapScope?,
) {
    companion object {
        val FULLSCREEN = LivePlaybackOptions(
            presentFullScreen = true,
            preserveLiveInfo = false,
            showsLiveInfoOnStart = true,
            recordsRecentlyWatched = true,
            zapScope = ZapScope.CATEGORY,
        )
        /**
         * Same as dockedPreview(ZapScope.CATEGORY): not fullscreen, shows no live info on start
         * and is not recorded as recently watched.
         */
        val DOCKED_PREVIEW = dockedPreview(ZapScope.CATEGORY)
        /**
         * Keeps the existing live info and records the channel, and it is the only preset here
         * with no zap scope.
         */
        val BACKGROUND_ZAP = LivePlaybackOptions(
            presentFullScreen = false,
            preserveLiveInfo = true,
            showsLiveInfoOnStart = true,
            recordsRecentlyWatched = true,
            zapScope = null,
        )
        val FAVORITES_FULLSCREEN = LivePlaybackOptions(
            presentFullScreen = true,
            preserveLiveInfo = false,
            showsLiveInfoOnStart = true,
            recordsRecentlyWatched = true,
            zapScope = ZapScope.FAVORITES,
        )

        fun dockedPreview(zapScope: ZapScope) = LivePlaybackOptions(
            presentFullScreen = false,
            preserveLiveInfo = false,
            showsLiveInfoOnStart = false,
            recordsRecentlyWatched = false,
            zapScope = zapScope,
        )
    }
}
