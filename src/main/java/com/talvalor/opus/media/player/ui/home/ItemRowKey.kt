package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal class ItemRowKey(
    private val key: Function1<HomeItemConvertible, Any>,
    private val items: List<HomeItemConvertible>,
) : Function1<Int, Any> {
    /**
     * Maps an index to its item's key, which must be unique within the row.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
