package com.talvalor.opus.media.player.ui.home

/**
 * A null key makes lazy lists key items by position.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
