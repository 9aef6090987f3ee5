/*
 * Returns the key of the home section at a lazy-list index.
 */
package com.talvalor.opus.media.player.ui.home

internal class HomeItemKeyAt(
    private val key: (HomeSection) -> Any,
    private val items: List<HomeSection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
