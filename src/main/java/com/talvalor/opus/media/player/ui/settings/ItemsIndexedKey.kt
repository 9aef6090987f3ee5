package com.talvalor.opus.media.player.ui.settings

/**
 * Key provider for a lazy list: maps an index to the key computed from the index and the item
 * at that position.
 */
class ItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws before the key function runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
