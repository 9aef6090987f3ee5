/*
 * Keeps one flag, in a one-element array, that says whether any pointer is down, and sets it
 * before focus moves. The focus listener fires the callback only when focus arrives while no
 * pointer is pressed, for example by keyboard traversal.
 */
package com.talvalor.opus.media.player.ui.player

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Calls [onFocused] when the card gains focus other than by a press. On the desktop a clickable
 * takes focus on press as well, and that press is already a click: counting it as focusing too
 * would pick a channel twice. Goes before the card's [pressable][com.talvalor.opus.media.player.ui.components.pressable].
 */
internal fun Modifier.onFocusWithoutPress(onFocused: () -> Unit): Modifier = composed {
    // A plain array, so writing it triggers no recomposition; remember keeps the same array across
    // recompositions, so the pointer loop and the focus listener share one flag.
    val pressed = remember { booleanArrayOf(false) }
    this
        // The Initial pass sees the press before the clickable below requests focus.
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    pressed[0] = event.changes.any { it.pressed }
                }
            }
        }
        .onFocusChanged { if (it.isFocused && !pressed[0]) onFocused() }
}
