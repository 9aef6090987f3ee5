/*
 * Two ways a live preview can be shown: docked or fullscreen.
 */
package com.talvalor.opus.media.player.stores.playback

enum class LivePreviewPresentation {
    DOCKED,
    FULLSCREEN,
}
