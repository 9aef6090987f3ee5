package com.talvalor.opus.media.player.ui.player

import com.talvalor.opus.media.player.models.Category

// Maps a lazy list index to the content type of the item at that index.
class ChannelStripContentTypeAccessor(
        private val contentType: (Category) -> Any?,
        private val items: List<Category>,
    ) : (Int) -> Any? {
        /**
         * The index must lie within items, else the list lookup throws; null types are allowed.
         */
        override fun invoke(index: Int) : Any? = contentType(items[index])
    }
