/*
 * Turns an item span function into an index span function for a lazy grid, passing the span scope
 * through unchanged.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ContinueWatchingSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items makes the list read throw.
        return span(scope, items[index])
    }
}
