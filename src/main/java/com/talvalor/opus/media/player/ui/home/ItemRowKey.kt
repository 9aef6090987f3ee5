/*
 * Adapts a per-item key function to index-based lookup, so each lazy-list index yields its item's
 * key.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal class ItemRowKey(
    private val key: (HomeItemConvertible) -> Any,
    private val items: List<HomeItemConvertible>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
