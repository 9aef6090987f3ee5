package com.talvalor.opus.media.player.ui.player

import androidx.compose.runtime.MutableState
import com.talvalor.opus.media.player.models.Category

// Selects the clicked category and reports user activity.
class ChannelStripSelectAction(
    private val c: Category,
    private val onActivity: () -> Unit,
    private val selectedDelegate: MutableState<Category?>,
) : Function0<Unit> {
    /**
     * Sets the selection before reporting activity; the chip matches the selection by id only.
     */
    override fun invoke() { selectedDelegate.value = c; onActivity() }
}
