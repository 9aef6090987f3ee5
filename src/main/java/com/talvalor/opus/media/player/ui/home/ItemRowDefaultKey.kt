package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal object ItemRowDefaultKey : Function1<HomeItemConvertible, Void?> {
    /**
     * Returns null for every item, so rows fall back to index-based keys.
     */
    override fun invoke(it: HomeItemConvertible): Void? = null
}
