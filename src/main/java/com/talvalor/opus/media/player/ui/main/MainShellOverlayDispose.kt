/*
 * Effect cleanup that dismisses the app overlay when its composition leaves.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.DisposableEffectResult

internal class MainShellOverlayDispose : DisposableEffectResult {
    override fun dispose() {
        AppOverlay.dismiss()
    }
}
