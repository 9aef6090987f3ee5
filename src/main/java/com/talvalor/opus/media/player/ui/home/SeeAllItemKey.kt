/*
 * Turns a per-item key function into an index lookup over the list.
 */
package com.talvalor.opus.media.player.ui.home

internal class SeeAllItemKey(
    private val key: (Any?) -> Any,
    private val all: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(all[index])
    }
}
