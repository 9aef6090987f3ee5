/*
 * Holds optional previous and next channels, each null by default.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.models.Channel

data class ZapState(
    val previous: Channel? = null,
    val next: Channel? = null,
)
