@file:JvmName("SearchViewModelKt")

package com.talvalor.opus.media.player.ui.search

import com.talvalor.opus.media.player.models.Channel

/** Stable identity for search-to-detail focus restoration. */
val Channel.searchFocusID: String
    get() = "${streamType ?: "unknown"}_${streamId ?: name ?: id}"
