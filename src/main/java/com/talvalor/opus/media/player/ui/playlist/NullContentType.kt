package com.talvalor.opus.media.player.ui.playlist

// Content-type selector that yields no content type for any item
object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every call returns null, typed as Nothing?.
     */
    override fun invoke(item: Any?): Nothing? = null
}
