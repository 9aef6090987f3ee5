/*
 * On every pointer move, writes the current wall-clock time into lastMove; loops until its
 * pointer-input coroutine is cancelled and ignores all other events.
 */
package com.talvalor.opus.media.player.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackMiniChromeMoves(lastMove: MutableState<Long>) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Move) {
            lastMove.value = System.currentTimeMillis()
        }
    }
}
