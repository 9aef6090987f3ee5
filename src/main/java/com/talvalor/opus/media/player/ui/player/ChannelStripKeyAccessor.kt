package com.talvalor.opus.media.player.ui.player

import com.talvalor.opus.media.player.models.Category

// Maps a lazy list index to the key of the item at that index.
class ChannelStripKeyAccessor(
        private val key: (Category) -> Any,
        private val items: List<Category>,
    ) : (Int) -> Any? {
        /**
         * The index must lie within items, else the list lookup throws.
         */
        override fun invoke(index: Int) : Any? = key(items[index])
    }
