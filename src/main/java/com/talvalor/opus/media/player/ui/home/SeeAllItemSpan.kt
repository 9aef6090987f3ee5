/*
 * Turns a per-item span function into the index-based form that the lazy grid asks for, passing
 * the span scope through unchanged.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SeeAllItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val all: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, all[index])
    }
}
