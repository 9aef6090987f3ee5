package com.talvalor.opus.media.player.ui.main

/**
 * Activity and double-click of the shared player. The consumer sets its
 * callbacks here and resets them when it disappears.
 */
class PlayerEvents {
    /**
     * The defaults are no-ops, so events can fire before any consumer sets them.
     */
    var onActivity: () -> Unit = {}
    var onDoubleClick: () -> Unit = {}
}
