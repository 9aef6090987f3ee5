/*
 * Adapts a per-item span lambda to the grid's index-based signature: the index picks items[index],
 * which is passed with the span scope.
 */
package com.talvalor.opus.media.player.ui.playlist

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
    val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
