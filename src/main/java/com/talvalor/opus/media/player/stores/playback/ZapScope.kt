/*
 * Two scope values, CATEGORY and FAVORITES, in fixed declaration order.
 */
package com.talvalor.opus.media.player.stores.playback

enum class ZapScope {
    CATEGORY,
    FAVORITES,
}
