package com.talvalor.opus.media.player.ui.home

// Default content-type selector: no content type for any item.
internal object ContinueWatchingNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item, null included, maps to no content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
