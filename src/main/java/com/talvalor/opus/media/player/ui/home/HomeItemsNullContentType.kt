package com.talvalor.opus.media.player.ui.home

// Default content type for lazy list items: every item has none.
internal object HomeItemsNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so one object serves any item type.
     */
    override fun invoke(item: Any?): Any? = null
}
