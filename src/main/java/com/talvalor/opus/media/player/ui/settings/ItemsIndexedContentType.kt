package com.talvalor.opus.media.player.ui.settings

/**
 * Every index reports null, so all items share one content type.
 */
class ItemsIndexedContentType(private val items: List<Any>) : (Int) -> Any? {
    // Reads the item at the index (so out-of-range indices still fail) and reports no content type.
    override fun invoke(index: Int): Any? {
        items[index]; return null
    }
}
