package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Window
import javax.swing.SwingUtilities

/**
 * Fullscreen de finestra: la finestra es duu a la mida del monitor (no és l'API
 * exclusiva de l'SO) i en sortir se'n restitueixen els bounds i l'estat maximitzat.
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

    /** Commuta la fullscreen d'aquesta finestra. */
    fun toggle(window: Window) = if (isActive) exit(window) else enter(window)

    fun enter(window: Window) {
        // Només entra si no hi és ja.
        if (isActive) return
        // Without a graphics configuration there is no known screen, and the call does nothing.
        val screen = window.graphicsConfiguration?.bounds ?: return
        val frame = window as? Frame
        restoreMaximized = frame != null &&
            (frame.extendedState and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
        // Example: a maximized window on a 1920x1080 screen at 0,0, with nothing saved, gets
        // 120,80 and 1680x920.
        restoreBounds = if (restoreMaximized) {
            // Maximitzada: es reaprofiten els bounds desats o una mida per defecte dins la pantalla.
            restoreBounds ?: Rectangle(screen.x + 120, screen.y + 80, screen.width - 240, screen.height - 160)
        } else {
            // A normal window gets its exact current bounds back on exit.
            window.bounds
        }
        isActive = true
        // Es desmaximitza primer i els bounds de pantalla s'apliquen al frame següent.
        if (restoreMaximized) frame?.extendedState = Frame.NORMAL
        SwingUtilities.invokeLater {
            // Si entretant s'ha sortit de fullscreen, no es toquen els bounds.
            if (isActive) window.bounds = Rectangle(screen)
        }
    }

    fun exit(window: Window) {
        // Només restaura si realment hi és dins.
        if (!isActive) return
        isActive = false
        restoreBounds?.let { window.bounds = it }
        // Si venia maximitzada, es torna a maximitzar al frame següent.
        if (restoreMaximized) {
            SwingUtilities.invokeLater {
                // Skipped if fullscreen was entered again before this runs.
                if (!isActive) (window as? Frame)?.extendedState = Frame.MAXIMIZED_BOTH
            }
        }
    }
}
