package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowState

import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.player.shared.RemoteButtonAction
import com.talvalor.opus.media.player.ui.rememberViewModel

import java.awt.Window

private val LocalPlayerEvents = staticCompositionLocalOf { PlayerEvents() }

@Composable
private fun LiveHost(owner: Window, windowState: WindowState, route: Boolean) {
    val container = LocalContainer.current
    val viewModel = rememberViewModel(route) { createLiveViewModel(it) }
    val events = LocalPlayerEvents.current
    val layout = LocalVideoLayout.current
    val popup by container.uiManager.popup.collectAsState()

    val toggleFullscreen = remember(owner) { { WindowFullscreen.toggle(owner) } }
    val shellScope = rememberCoroutineScope()
    val onBack = remember(route, container) {
        {
            if (route) {
                container.playerManager.closePlayer()
                val coordinator = container.coordinator
                when {
                    // With route, back pops one fullscreen route and dismisses fullscreen only
                    // when the path is empty.
                    !coordinator.isFullScreenPathEmpty() -> coordinator.popFullScreenRoute()
                    else -> coordinator.dismissFullScreen()
                }
            } else {
                container.previewPlayerManager.demoteLivePreview()
                // A preview is stopped only when the Live TV tab is not selected. Otherwise it is
                // just demoted.
                if (container.coordinator.selectedTab != AppTab.LIVE_TV) {
                    container.previewPlayerManager.stopLivePreview()
                }
            }
        }
    }

    DisposableEffect(viewModel) {
        liveHostEffect(viewModel, events, toggleFullscreen, owner, this)
    }

    // This is keyed on onBack, so a changed route or container rebuilds the handler.
    val onKeyEvent = remember(owner, windowState, viewModel, onBack) {
        { event: KeyEvent ->
            when {
                // Only KeyDown acts, so each press fires once. KeyUp is reported as unhandled.
                event.type != KeyEventType.KeyDown -> false
                // Window keys are checked before the remote mapping, so Escape in fullscreen never
                // reaches handleBack.
                handleWindowKeys(event, owner, windowState) -> true
                else -> {
                    val action = event.toRemoteAction()
                    if (action == null) {
                        false
                    } else {
                        when (action) {
                            RemoteButtonAction.MENU -> viewModel.handleBack(onBack, isFullScreen = false)
                            // Play/pause is still reported as handled, so the key is not passed
                            // on.
                            RemoteButtonAction.PLAY_PAUSE -> Unit
                            // UP is forwarded as LEFT and DOWN as RIGHT, so the arrow, page and
                            // channel keys all reach the view model as horizontal steps.
                            RemoteButtonAction.UP -> viewModel.handleRemoteAction(RemoteButtonAction.LEFT, onBack, isFullScreen = true)
                            RemoteButtonAction.DOWN -> viewModel.handleRemoteAction(RemoteButtonAction.RIGHT, onBack, isFullScreen = true)
                            RemoteButtonAction.LEFT,
                            RemoteButtonAction.RIGHT,
                            RemoteButtonAction.SELECT ->
                                viewModel.handleRemoteAction(action, onBack, isFullScreen = true)
                        }
                        true
                    }
                }
            }
        }
    }

    KeyHandler(onKeyEvent = onKeyEvent)

    PlayerOverlayWindow(owner, layout.contentRect) {
        liveHostContent(viewModel, container, onBack, toggleFullscreen, route, shellScope, popup)
    }
}

private fun handleWindowKeys(event: KeyEvent, owner: Window, windowState: WindowState): Boolean {
    return when {
        event.key == Key.F -> {
            WindowFullscreen.toggle(owner)
            true
        }
        // Escape is taken here only while fullscreen is active. Otherwise it falls through to MENU
        // and acts as back, so fullscreen is always left before the player closes.
        event.key == Key.Escape && WindowFullscreen.isActive() -> {
            WindowFullscreen.exit(owner)
            true
        }
        else -> false
    }
}

private fun KeyEvent.toRemoteAction(): RemoteButtonAction? = when (key) {
    Key.DirectionRight -> RemoteButtonAction.RIGHT
    Key.DirectionLeft -> RemoteButtonAction.LEFT
    Key.DirectionUp,
    Key.PageUp,
    Key.ChannelUp -> RemoteButtonAction.UP
    Key.DirectionDown,
    Key.PageDown,
    Key.ChannelDown -> RemoteButtonAction.DOWN
    Key.Enter,
    Key.NumPadEnter -> RemoteButtonAction.SELECT
    Key.Spacebar,
    Key.MediaPlayPause -> RemoteButtonAction.PLAY_PAUSE
    Key.Escape,
    Key.Backspace -> RemoteButtonAction.MENU
    else -> null
}
