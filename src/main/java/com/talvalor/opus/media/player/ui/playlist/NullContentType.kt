package com.talvalor.opus.media.player.ui.playlist

// Content-type selector that yields no content type for any item
object NullContentType : (Any?) -> Void? {
    /**
     * Ignores its argument; every call returns null, typed as Void?.
     */
    override fun invoke(item: Any?): Void? = null
}
