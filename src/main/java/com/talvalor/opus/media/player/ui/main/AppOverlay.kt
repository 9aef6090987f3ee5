package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Single global overlay slot; show() replaces whatever content is currently shown. */
object AppOverlay {
    /**
     * Compose state, so assigning recomposes readers; null means no overlay.
     */
    var content by mutableStateOf<(@Composable () -> Unit)?>(null)

    /**
     * The previous dialog is dropped, not stacked.
     */
    fun show(dialog: @Composable () -> Unit) { this.content = dialog }
    fun dismiss() { this.content = null }
}
