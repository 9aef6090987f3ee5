/*
 * Maps a grid index to a key by applying key to items[index].
 */
package com.talvalor.opus.media.player.ui.playlist

class ItemKeyAt(
    val key: (Any?) -> Any,
    val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
