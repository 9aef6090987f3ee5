/*
 * Forwards navigation queries and commands to a replaceable delegate held by one injected
 * singleton. Until a delegate is set, or after it is cleared, commands do nothing and queries
 * return fixed fallbacks.
 */
package com.talvalor.opus.media.player.stores.support

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NavigationBridge @Inject constructor() {
    interface Delegate {
        val isFullscreenPlaybackRouteActive: Boolean
        val isFullScreenPathEmpty: Boolean
        val isPreviewDetailActive: Boolean

        fun resetToBootstrap()
        fun popFullScreenRoute()
        fun dismissFullScreen()
        fun setLivePreviewAudioActive(active: Boolean)
        fun presentPreviewDetail()
        fun presentPlayback(isLive: Boolean)
    }

    @Volatile
    var delegate: Delegate? = null

    val isFullscreenPlaybackRouteActive: Boolean
        get() = delegate?.isFullscreenPlaybackRouteActive ?: false

    /**
     * With no delegate the path counts as empty, so this falls back to true while the other two
     * flags fall back to false.
     */
    val isFullScreenPathEmpty: Boolean
        get() = delegate?.isFullScreenPathEmpty ?: true

    val isPreviewDetailActive: Boolean
        get() = delegate?.isPreviewDetailActive ?: false

    /**
     * Each command reads delegate once through ?., so a null delegate skips the call silently.
     */
    fun resetToBootstrap() {
        delegate?.resetToBootstrap()
    }

    fun popFullScreenRoute() {
        delegate?.popFullScreenRoute()
    }

    fun dismissFullScreen() {
        delegate?.dismissFullScreen()
    }

    fun setLivePreviewAudioActive(active: Boolean) {
        delegate?.setLivePreviewAudioActive(active)
    }

    fun presentPreviewDetail() {
        delegate?.presentPreviewDetail()
    }

    fun presentPlayback(isLive: Boolean) {
        delegate?.presentPlayback(isLive)
    }
}
