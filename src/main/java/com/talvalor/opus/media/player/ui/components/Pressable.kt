package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/**
 * A click without the Material ripple (the app marks selection with its own colours), showing the
 * hand cursor as on the web.
 */
fun Modifier.pressable(onClick: () -> Unit): Modifier =
    this
        .pointerHoverIcon(PointerIcon.Hand)
        .clickable(interactionSource = null, indication = null, onClick = onClick)
