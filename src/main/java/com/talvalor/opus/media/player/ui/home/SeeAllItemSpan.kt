package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SeeAllItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val all: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The parameter named span shadows the property, so this.span is needed to call the stored
     * function.
     */
    override fun invoke(span: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return this.span(span, all[index])
    }
}
