/*
 * Hosts playback output and an overlay in a Compose Desktop UI, linking Compose state with AWT
 * components and listeners. VideoHost keeps one AWT Canvas for its whole time in composition and
 * passes it to the PlaybackEngineController through attachSurface. It moves and sizes that canvas
 * to the rect chosen by the current placement, and it forwards mouse moves and clicks to
 * callbacks. PlayerOverlayWindow shows content in a separate borderless, transparent,
 * always-on-top window laid over a region of an owner AWT window, and it follows the owner's
 * moves, resizes and activation. KeyHandler registers keyboard handlers with the dispatcher from
 * LocalKeyDispatcher, which must be provided above any caller.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.talvalor.opus.media.player.stores.playback.PlaybackEngineController
import java.awt.Canvas
import java.awt.Color as AwtColor
import java.awt.Frame
import java.awt.event.ComponentAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.RootPaneContainer

/**
 * There is no default value, so reading this without a provider above it in the composition throws
 * IllegalStateException.
 */
internal val LocalKeyDispatcher = staticCompositionLocalOf<KeyDispatcher> {
    error("KeyDispatcher yok")
}

/**
 * Fails the same way as LocalKeyDispatcher when no provider exists.
 */
internal val LocalVideoLayout = staticCompositionLocalOf<VideoLayoutState> {
    error("VideoLayoutState yok")
}

/**
 * While enabled, registers the given handler with KeyDispatcher; unregisters it when the
 * composable leaves. This mechanism is used to capture keyboard events.
 */
@Composable
internal fun KeyHandler(
    enabled: Boolean = true, // enabled: Determines whether the handler is active.
    handler: (KeyEvent) -> Boolean // handler: Takes the function that handles keyboard events.
) {
    val dispatcher = LocalKeyDispatcher.current
    val current = remember { mutableStateOf(handler) } // current: Stores the current handler.
    // Reassigned on every recomposition, so the registered wrapper calls the newest handler
    // without being removed and added again.
    current.value = handler
    // Keyed only on enabled, so toggling it disposes the old wrapper and registers a new one,
    // while a changed handler alone keeps the same registration.
    DisposableEffect(enabled) {
        val wrapper: (KeyEvent) -> Boolean = { event -> current.value(event) } // wrapper: Wraps the handler in a wrapper lambda.
        if (enabled) dispatcher.add(wrapper) // If enabled is true, the handler is added to the dispatcher.
        onDispose { dispatcher.remove(wrapper) } // When the composable is destroyed, the handler is removed from the dispatcher.
    }
}


@Composable
internal fun VideoHost(
    engineController: PlaybackEngineController,
    placement: VideoPlacement,
    dockedRect: Rect,
    fullRect: Rect,
    miniRect: Rect? = Rect.Zero,
    onMouseActivity: () -> Unit,
    onDoubleClick: () -> Unit,
) {
    val density = LocalDensity.current
    val canvas = remember {
        Canvas().apply {
            background = AwtColor.BLACK
            isFocusable = false
        }
    }
    // Holds the latest pair of callbacks so that the AWT listener, which is created once, reads
    // the current lambdas when each event arrives.
    val callbacks = remember { mutableStateOf(onMouseActivity to onDoubleClick) }
    callbacks.value = onMouseActivity to onDoubleClick

    // Keyed on the remembered canvas, so listeners are added and the surface is attached once when
    // VideoHost enters composition. Both are undone when it leaves.
    DisposableEffect(canvas) {
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) { callbacks.value.first() }
            override fun mouseClicked(e: MouseEvent) {
                // A click count of two or more calls onDoubleClick, and a single click counts as
                // mouse activity, just like a move.
                if (e.clickCount >= 2) callbacks.value.second() else callbacks.value.first()
            }
        }
        canvas.addMouseListener(mouse)
        canvas.addMouseMotionListener(mouse)
        engineController.attachSurface(canvas)
        onDispose {
            canvas.removeMouseListener(mouse)
            canvas.removeMouseMotionListener(mouse)
            engineController.detachSurface(canvas)
        }
    }

    // Rects are in pixels. HIDDEN gives a zero-size rect instead of removing the panel, so the
    // canvas stays attached. MINI requires a non-null miniRect because !! throws otherwise.
    val rect = when (placement) {
        VideoPlacement.HIDDEN -> Rect.Zero
        VideoPlacement.DOCKED -> dockedRect
        VideoPlacement.FULLSCREEN -> fullRect
        VideoPlacement.MINI -> miniRect!!
    }

    // Converts pixels to dp with the current density. For example, at density 2 a rect from (100,
    // 40) to (740, 400) becomes offset 50dp, 20dp and size 320dp by 180dp. The outer Box clamps
    // negative sizes to zero.
    with(density) {
        Box(
            modifier = Modifier
                .offset(rect.left.toDp(), rect.top.toDp())
                .size(
                    width = (rect.right - rect.left).coerceAtLeast(0f).toDp(),
                    height = (rect.bottom - rect.top).coerceAtLeast(0f).toDp(),
                ),
        ) {
            // The factory returns the remembered canvas, the same one passed to the controller.
            SwingPanel(
                factory = { canvas },
                background = Color.Black,
                modifier = Modifier.size(
                    width = (rect.right - rect.left).toDp(),
                    height = (rect.bottom - rect.top).toDp(),
                ),
            )
        }
    }
}

@Composable
internal fun PlayerOverlayWindow(
    owner: java.awt.Window,
    contentRect: Rect,
    content: @Composable () -> Unit,
) {
    var ownerActive by remember { mutableStateOf(owner.isActive) }
    // Written from AWT listeners. Its only role is to force recomposition and rerun the position
    // effect when the owner moves, resizes or changes state.
    var geometryTick by remember { mutableStateOf(0) }

    DisposableEffect(owner) {
        val windowListener = object : WindowAdapter() {
            override fun windowActivated(e: WindowEvent) { ownerActive = true }
            override fun windowDeactivated(e: WindowEvent) { ownerActive = false }
            override fun windowIconified(e: WindowEvent) { ownerActive = false }
            override fun windowDeiconified(e: WindowEvent) { geometryTick++ }
            override fun windowStateChanged(e: WindowEvent) { geometryTick++ }
        }
        val componentListener = object : ComponentAdapter() {
            override fun componentMoved(e: java.awt.event.ComponentEvent) { geometryTick++ }
            override fun componentResized(e: java.awt.event.ComponentEvent) { geometryTick++ }
        }
        owner.addWindowListener(windowListener)
        owner.addWindowStateListener(windowListener)
        owner.addComponentListener(componentListener)
        onDispose {
            owner.removeWindowListener(windowListener)
            owner.removeWindowStateListener(windowListener)
            owner.removeComponentListener(componentListener)
        }
    }

    // Reading geometryTick here subscribes this composable to it, so each geometry event
    // recomputes the origin and the target bounds below.
    val tick = geometryTick
    val iconified = (owner as? Frame)?.let { it.extendedState and Frame.ICONIFIED != 0 } ?: false
    // Returning removes the overlay window from composition while the owner is inactive, minimised
    // or not showing, or while the content is under 10 pixels wide. A later showing creates a
    // fresh window state.
    if (!ownerActive || iconified || !owner.isShowing || contentRect.width < 10f) return

    // Screen scale; taken as 1.0 if there is no configuration.
    val scale = owner.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0

    // locationOnScreen throws when the component is not on screen, so runCatching turns that into
    // null and the overlay is skipped. The content pane's origin is used when it is available.
    val origin = runCatching {
        (owner as? RootPaneContainer)?.contentPane?.locationOnScreen ?: owner.locationOnScreen
    }.getOrNull() ?: return

    // contentRect is in device pixels, while origin and the window position use unscaled screen
    // units. For example, scale 2, origin (100, 50) and a rect at left 40, top 20 with width 800
    // give position (120, 60) and width 400.
    val targetX = (origin.x + contentRect.left / scale).toFloat()
    val targetY = (origin.y + contentRect.top / scale).toFloat()
    val targetW = ((contentRect.width / scale).toFloat())
    val targetH = ((contentRect.height / scale).toFloat())

    // Remembered with the first target, so later targets reach it only through the effect below.
    val state = rememberWindowState(
        position = WindowPosition(targetX.dp, targetY.dp),
        size = DpSize(targetW.dp, targetH.dp),
    )

    // Updates the window's position and size when the owner window's geometry changes.
    LaunchedEffect(targetX, targetY, targetW, targetH, tick) {
        state.position = WindowPosition(targetX.dp, targetY.dp)
        state.size = DpSize(targetW.dp, targetH.dp)
    }

    // Because it is non-focusable and ignores close requests, the overlay never takes keyboard
    // focus or closes by itself. It exists only while this composable is composed.
    Window(
        onCloseRequest = {},
        state = state,
        title = "Opus",
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // Brings the owner window to the front when the window is pressed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Listens in the Initial pass without consuming events, so content still
                    // receives every press.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            if (event.type == PointerEventType.Press && !owner.isActive) {
                                owner.toFront()
                                owner.requestFocus()
                            }
                        }
                    }
                },
        ) { content() }
    }
}
