/*
 * Maps a grid index to a content type by applying contentType to items[index].
 */
package com.talvalor.opus.media.player.ui.playlist

class ItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
