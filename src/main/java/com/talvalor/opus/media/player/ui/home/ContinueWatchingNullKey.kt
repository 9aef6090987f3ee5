package com.talvalor.opus.media.player.ui.home

// Default key selector: no key for any item.
internal object ContinueWatchingNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item, null included, maps to no key.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
