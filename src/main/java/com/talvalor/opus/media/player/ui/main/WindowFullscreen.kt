package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Window
import javax.swing.SwingUtilities

/**
 * Window fullscreen: the window is brought to the size of the monitor (it is not the OS's
 * exclusive API), and on exit its bounds and maximized state are restored.
 */
object WindowFullscreen {
    /**
     * Compose state, so the UI recomposes on change; only enter and exit set it.
     */
    var isActive by mutableStateOf(false)
        private set

    /**
     * Kept after exit, so a later entry from a maximized window reuses these bounds.
     */
    private var restoreBounds: Rectangle? = null
    private var restoreMaximized = false

    /** Toggles fullscreen for this window. */
    fun toggle(window: Window) = if (isActive) exit(window) else enter(window)

    fun enter(window: Window) {
        // Only enters if it is not already in.
        if (isActive) return
        // Without a graphics configuration there is no known screen, and the call does nothing.
        val screen = window.graphicsConfiguration?.bounds ?: return
        val frame = window as? Frame
        restoreMaximized = frame != null &&
            (frame.extendedState and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
        // Example: a maximized window on a 1920x1080 screen at 0,0, with nothing saved, gets
        // 120,80 and 1680x920.
        restoreBounds = if (restoreMaximized) {
            // Maximized: the saved bounds are reused, or a default size within the screen.
            restoreBounds ?: Rectangle(screen.x + 120, screen.y + 80, screen.width - 240, screen.height - 160)
        } else {
            // A normal window gets its exact current bounds back on exit.
            window.bounds
        }
        isActive = true
        // It is unmaximized first, and the screen bounds are applied on the next frame.
        if (restoreMaximized) frame?.extendedState = Frame.NORMAL
        SwingUtilities.invokeLater {
            // If fullscreen was exited in the meantime, the bounds are not touched.
            if (isActive) window.bounds = Rectangle(screen)
        }
    }

    fun exit(window: Window) {
        // Only restores if it is really in it.
        if (!isActive) return
        isActive = false
        restoreBounds?.let { window.bounds = it }
        // If it was maximized before, it is maximized again on the next frame.
        if (restoreMaximized) {
            SwingUtilities.invokeLater {
                // Skipped if fullscreen was entered again before this runs.
                if (!isActive) (window as? Frame)?.extendedState = Frame.MAXIMIZED_BOTH
            }
        }
    }
}
