package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.WindowState
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel
import com.talvalor.opus.media.player.ui.player.shared.RemoteButtonAction
import com.talvalor.opus.media.player.ui.rememberViewModel
import java.awt.Window

private val LocalPlayerEvents = staticCompositionLocalOf { PlayerEvents() }

@Composable
private fun OnDemandHost(
    owner: Window,
    windowState: WindowState,
) {
    val viewModel = rememberViewModel { OnDemandPlayerViewModel(this) }
    val coordinator = LocalContainer.current.coordinator
    val events = LocalPlayerEvents.current
    val layout = LocalVideoLayout.current
    val popup by LocalContainer.current.uiManager.popup.collectAsState()
    // Keyed on owner so the events field and the host get the same lambda across recompositions.
    val toggleFullscreen = remember(owner) { { WindowFullscreen.toggle(owner) } }

    DisposableEffect(viewModel) {
        events.onTogglePlayPause = viewModel::handlePlayPause
        events.onToggleFullscreen = toggleFullscreen
        events.onCaptureFrame = viewModel::captureFrame
        events.onSeek = viewModel::seekTo
        events.onSeekRelative = viewModel::seekByAndShow
        events.onActivity = viewModel::bumpActivity
        events.onShowNext = viewModel::openNextPicker
        events.onSkipIntro = viewModel::skipIntro
        events.onSkipOutro = viewModel::skipOutro

        val hook =
            PlayerControlsHook(
                onShowSubtitles = viewModel::openSubtitlePickerManual,
                onShowAudio = viewModel::openAudioPickerManual,
                onShowQuality = viewModel::openQualityPicker,
                onShowSpeed = viewModel::openSpeedPicker,
                onBack = viewModel::handleBack,
                onOpenSettings = {
                    viewModel.openSettings()
                    coordinator.openSettingsWindow(attachToMain = true, mainWindow = owner)
                },
                onOpenIntro = { viewModel.openIntroPicker(); coordinator.requestFocusMain() },
            )
        events.controlsEnabled = true
        events.controlsHook = hook

        onDispose {
            // Clear only if the hook is still ours, so an effect that has already installed its
            // own hook keeps its controls.
            if (events.controlsHook === hook) {
                events.controlsEnabled = false
                events.controlsHook = null
            }
        }
    }

    if (MiniPlayer.active) {
        val density = LocalDensity.current.density
        PlayerOverlayWindow(
            owner = owner,
            bounds = MiniPlayer.rect(layout.contentRect, density),
        ) {
            OnDemandPlayerHost(viewModel = viewModel, surfaceOnly = true)
        }
        // Mini-player mode draws only the video surface and registers no key handler. The events
        // wired above stay installed.
        return
    }

    // Key-down events: window shortcuts first, then remote buttons mapped to player actions.
    val handleKey =
        remember(owner, windowState, viewModel) {
            onKey@{ event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) {
                    false
                } else if (handleWindowKeys(event, owner, windowState)) {
                    true
                } else {
                    // Keys with no remote mapping are not consumed.
                    val action = event.toRemoteAction() ?: return@onKey false
                    val hidden = viewModel.chrome.value.interaction is InteractionState.Hidden
                    // While the chrome is hidden, remote buttons take a separate path instead of
                    // the actions below.
                    if (hidden) {
                        viewModel.handleRemoteWhileHidden(action)
                    } else {
                        when (action) {
                            RemoteButtonAction.LEFT -> viewModel.seekByAndShow(-10.0)
                            RemoteButtonAction.RIGHT -> viewModel.seekByAndShow(10.0)
                            RemoteButtonAction.PLAY_PAUSE -> viewModel.handlePlayPause()
                            RemoteButtonAction.MENU -> {
                                val interaction = viewModel.chrome.value.interaction
                                // MENU leaves the player only when no picker is open and no scrub
                                // is in progress. Otherwise it backs out of that picker or scrub.
                                if (interaction.activePicker == null && !interaction.isScrubbing()) {
                                    viewModel.closeAndGoBack()
                                } else {
                                    viewModel.handleBack()
                                }
                            }

                            else -> viewModel.bumpActivity()
                        }
                    }
                    // Every mapped remote key is consumed, including those that only bump
                    // activity.
                    true
                }
            }
        }

    KeyHandler(onWindowKey = handleKey)

    PlayerOverlayWindow(owner = owner, bounds = layout.contentRect) {
        OnDemandPlayerHost(
            viewModel = viewModel,
            onToggleFullscreen = toggleFullscreen,
            onExitFullscreen = {
                if (WindowFullscreen.isFullscreen(owner)) {
                    WindowFullscreen.toggle(owner)
                }
            },
            popup = popup,
        )
    }
}
