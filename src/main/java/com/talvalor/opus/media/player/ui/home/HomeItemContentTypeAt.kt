/*
 * Looks up the content type of the home section at a lazy-list index.
 */
package com.talvalor.opus.media.player.ui.home

internal class HomeItemContentTypeAt(
    private val contentType: (HomeSection) -> Any?,
    private val items: List<HomeSection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
