package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal object ItemRowDefaultKey : (HomeItemConvertible) -> Nothing? {
    /**
     * Returns null for every item, so rows fall back to index-based keys.
     */
    override fun invoke(item: HomeItemConvertible): Nothing? = null
}
