package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal class ItemRowContentType(
    private val contentType: Function1<HomeItemConvertible, Any?>,
    private val items: List<HomeItemConvertible>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type for composition reuse.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
