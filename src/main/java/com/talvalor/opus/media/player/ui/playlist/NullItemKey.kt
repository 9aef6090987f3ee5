package com.talvalor.opus.media.player.ui.playlist

// Key selector that yields no key for any item
object NullItemKey : (Any?) -> Void? {
    /**
     * Ignores its argument; every call returns null, typed as Void?.
     */
    override fun invoke(p1: Any?): Void? = null
}
