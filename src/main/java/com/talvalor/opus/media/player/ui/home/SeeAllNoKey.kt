package com.talvalor.opus.media.player.ui.home

/**
 * Always returns null, whatever item is passed.
 */
internal object SeeAllNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
