package com.talvalor.opus.media.player.ui.detail

// Default content type: no item has one.
internal object AlsoLikeNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
