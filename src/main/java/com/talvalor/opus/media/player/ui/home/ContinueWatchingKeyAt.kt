/*
 * Turns an item key function into an index key function.
 */
package com.talvalor.opus.media.player.ui.home

internal class ContinueWatchingKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
