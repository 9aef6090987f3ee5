/*
 * Turns a per-item content-type function into an index lookup over the list.
 */
package com.talvalor.opus.media.player.ui.home

internal class SeeAllItemContentType(
    private val contentType: (Any?) -> Any?,
    private val all: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(all[index])
    }
}
