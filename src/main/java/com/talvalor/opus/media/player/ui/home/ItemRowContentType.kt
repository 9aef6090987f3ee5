/*
 * Adapts a per-item content-type function to the index-based form a lazy list uses, looking each
 * item up in items.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal class ItemRowContentType(
    private val contentType: (HomeItemConvertible) -> Any?,
    private val items: List<HomeItemConvertible>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
