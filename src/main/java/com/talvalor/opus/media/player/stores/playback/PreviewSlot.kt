/*
 * Lists five fixed preview slots; declaration order sets each constant's ordinal.
 */
package com.talvalor.opus.media.player.stores.playback

enum class PreviewSlot {
    HOME,
    FAVORITE,
    LIVE,
    MOVIES,
    SERIES,
}
