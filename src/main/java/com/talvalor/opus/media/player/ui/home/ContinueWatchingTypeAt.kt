/*
 * Turns an item content-type function into an index function whose result may be null.
 */
package com.talvalor.opus.media.player.ui.home

internal class ContinueWatchingTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
