/*
 * Content-type function that gives every item the same null type.
 */
package com.talvalor.opus.media.player.ui.home

internal object SeeAllNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
