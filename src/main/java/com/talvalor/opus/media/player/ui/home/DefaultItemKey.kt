package com.talvalor.opus.media.player.ui.home

/**
 * A null key makes lazy lists key items by position.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
