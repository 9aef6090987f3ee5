/*
 * Stamps lastMove with the wall-clock time of each pointer move, looping until the enclosing
 * pointer-input coroutine is cancelled; other events are ignored.
 */
package com.talvalor.opus.media.player.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackLiveChromeMoves(lastMove: MutableState<Long>) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Move) lastMove.value = System.currentTimeMillis()
    }
}
