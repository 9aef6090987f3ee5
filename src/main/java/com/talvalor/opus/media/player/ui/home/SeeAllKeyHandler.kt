/*
 * Key callback that calls onBack when Escape is pressed.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SeeAllKeyHandler(
    private val onBack: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down counts, so one press calls onBack once and not again on key-up.
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Escape) {
            onBack()
            return true
        }
        // Returning false leaves every other key for other handlers.
        return false
    }
}
