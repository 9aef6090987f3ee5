package com.talvalor.opus.media.player.ui.player.live

import androidx.compose.ui.geometry.Rect
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Publishes the on-screen rect of the live preview anchor. Empty rects are ignored and an
 * unchanged rect is not re-emitted.
 */
@Singleton
class LivePreviewAnchor @Inject constructor() {

    /**
     * Holds Rect.Zero until the first report with positive width and height.
     */
    private val _frame = MutableStateFlow(Rect.Zero)
    val frame: StateFlow<Rect> = _frame.asStateFlow()

    fun report(rect: Rect) {
        // Negative sizes are dropped as well as zero ones.
        if (rect.width <= 0f || rect.height <= 0f) return
        if (rect != _frame.value) _frame.value = rect
    }
}
