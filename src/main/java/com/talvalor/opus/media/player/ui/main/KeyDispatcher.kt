package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.input.key.KeyEvent

/** Stack of key handlers; the most recently added handler gets the first chance to consume an event. */
class KeyDispatcher {
    /**
     * Lookup stops at the first handler returning true, so older handlers never see that event.
     */
    private val handlers = mutableStateListOf<(KeyEvent) -> Boolean>()

    /** Handlers are checked newest-first; returns whether one consumed the event. */
    fun dispatch(event: KeyEvent): Boolean = handlers.asReversed().any { it(event) }

    fun add(handler: (KeyEvent) -> Boolean) = handlers.add(handler)
    /**
     * Needs the same lambda instance that was added, and drops only one copy if it was added
     * twice.
     */
    fun remove(handler: (KeyEvent) -> Boolean) = handlers.remove(handler)
}
