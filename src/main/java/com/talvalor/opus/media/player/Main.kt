/*
 * Starts the desktop app by setting up crash and uncaught-error logging, building one AppContainer
 * and opening a single undecorated Compose window whose key events pass through a KeyDispatcher
 * first. Inside the window it installs a Coil image loader for the container, points the
 * container's image prefetcher at that loader and probes VLC off the UI thread. It provides the
 * container, key dispatcher, video layout and player events as composition locals. Root then picks
 * the screen from the navigation state and stacks the video host, loading overlay, toast,
 * force-update dialog and a VLC-missing notice above it. A single exit lambda closes the player
 * and releases VLC before the application ends.
 */
package com.talvalor.opus.media.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.ComponentRegistry
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.ImageRequest
import coil3.request.crossfade

import com.talvalor.opus.media.player.core.Log
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.services.player.VlcEngine
import com.talvalor.opus.media.player.services.player.VlcRuntime
import com.talvalor.opus.media.player.ui.auth.BootstrapScreen
import com.talvalor.opus.media.player.ui.auth.LaunchHost
import com.talvalor.opus.media.player.ui.components.NotificationToast
import com.talvalor.opus.media.player.ui.components.ProvideStrings
import com.talvalor.opus.media.player.ui.components.WinTitleBar
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.main.ForceUpdateDialog
import com.talvalor.opus.media.player.ui.main.KeyDispatcher
import com.talvalor.opus.media.player.ui.main.LoadingOverlay
import com.talvalor.opus.media.player.ui.main.MainShell
import com.talvalor.opus.media.player.ui.main.MiniPlayer
import com.talvalor.opus.media.player.ui.main.PlayerEvents
import com.talvalor.opus.media.player.ui.main.VideoHost
import com.talvalor.opus.media.player.ui.main.VideoLayoutState
import com.talvalor.opus.media.player.ui.main.VideoPlacement
import com.talvalor.opus.media.player.ui.main.WindowFullscreen
import com.talvalor.opus.media.player.ui.main.currentPlayerMode
import com.talvalor.opus.media.player.ui.main.currentVideoPlacement
import com.talvalor.opus.media.player.ui.main.LocalKeyDispatcher
import com.talvalor.opus.media.player.ui.main.LocalPlayerEvents
import com.talvalor.opus.media.player.ui.main.LocalVideoLayout
import com.talvalor.opus.media.player.ui.navigation.AppState
import com.talvalor.opus.media.player.ui.theme.OpusColors
import com.talvalor.opus.media.player.ui.theme.OpusTheme

import java.awt.Dimension

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalComposeUiApi::class)
fun main() {
    // Crash reporting is initialised before the default handler is set and before the container is
    // built, so it is active for everything that follows.
    CrashReporting.init()
    // The default handler only logs the thread name and exception under the "Opus" tag; it does
    // not end the process.
    Thread.setDefaultUncaughtExceptionHandler { thread, e -> Log.e("Opus", "yakalanmamış hata (${thread.name})", e) }
    // The container is created outside `application`, so recompositions of the application content
    // reuse this one instance.
    val container = AppContainer()
    application {
        CompositionLocalProvider(
            LocalWindowExceptionHandlerFactory provides remember {
                // The factory ignores the window it is given, and each handler only logs the
                // error.
                WindowExceptionHandlerFactory { _ ->
                    WindowExceptionHandler { error -> Log.e("Opus", "pencere hatası", error) }
                }
            },
        ) {
            // The window opens centred at 1440×900 dp.
            val windowState = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(1440.dp, 900.dp))
            val keys = remember { KeyDispatcher() }
            // The lambda is remembered per application scope and container, so the window and the
            // title bar receive the same function. VlcEngine.current is read before closePlayer
            // runs, and the later release uses that reference. Each step is wrapped in
            // runCatching, so a failure in one step does not skip the remaining steps or
            // exitApplication.
            val exit = remember(this, container) {
                {
                    val engine = VlcEngine.current
                    runCatching { container.playerManager.closePlayer() }
                    // releaseAndWait is given a limit of 3_000; a null engine skips this step.
                    runCatching { engine?.releaseAndWait(3_000) }
                    runCatching { VlcRuntime.releaseAll() }
                    exitApplication()
                }
            }
            // With `undecorated = true` the system title bar is absent, so Root draws WinTitleBar
            // and also wires its close to `exit`. onPreviewKeyEvent returns the dispatcher's
            // result, and a true result consumes the key before the focused content sees it.
            Window(
                onCloseRequest = exit,
                state = windowState,
                title = "Opus",
                icon = painterResource("drawable/app_icon_256.png"),
                undecorated = true,
                onPreviewKeyEvent = remember(keys) { { event: KeyEvent -> keys.dispatch(event) } },
            ) {
                // This is in AWT pixels and is set again each time the window content recomposes.
                window.minimumSize = Dimension(1100, 700)
                // Coil calls this factory to build the singleton loader, so the loader is created
                // lazily with the window's platform context.
                setSingletonImageLoaderFactory { ctx -> newImageLoader(container, ctx) }
                // This runs once for the life of the window content. The prefetch handler enqueues
                // one request per URL on the same singleton loader that the UI uses.
                LaunchedEffect(Unit) {
                    container.imagePrefetcher.handler = { urls ->
                        val imageLoader = SingletonImageLoader.get(PlatformContext.INSTANCE)
                        urls.forEach { url ->
                            imageLoader.enqueue(
                                ImageRequest.Builder(PlatformContext.INSTANCE).data(url).build(),
                            )
                        }
                    }
                    // Its result is discarded here; the call only runs on Dispatchers.IO, away
                    // from the UI thread.
                    withContext(Dispatchers.IO) { VlcRuntime.isAvailable() }
                }
                // These states are remembered inside the window, so they live exactly as long as
                // the window content.
                val videoLayout = remember { VideoLayoutState() }
                val playerEvents = remember { PlayerEvents() }
                CompositionLocalProvider(
                    LocalContainer provides container,
                    LocalKeyDispatcher provides keys,
                    LocalVideoLayout provides videoLayout,
                    LocalPlayerEvents provides playerEvents,
                ) {
                    ProvideStrings(container.strings) {
                        OpusTheme {
                            Root(window, windowState, videoLayout, playerEvents, exit)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Root collects navigation, auth, popup, preview-anchor and playback flows as state and redraws
 * whenever any of them changes. Children of the outer Box are drawn in order, so later overlays
 * sit above the video host.
 */
@Composable
internal fun FrameWindowScope.Root(
    window: java.awt.Window,
    windowState: WindowState,
    videoLayout: VideoLayoutState,
    playerEvents: PlayerEvents,
    exit: () -> Unit,
) {
    val container = LocalContainer.current
    val nav by container.coordinator.state.collectAsState()
    val auth by container.authManager.state.collectAsState()
    val popup by container.uiManager.popup.collectAsState()
    val anchorFrame by container.livePreviewAnchor.frame.collectAsState()
    val playback by container.playerManager.state.collectAsState()
    // playerMode is always null outside MAIN. A non-null value hides the title bar in fullscreen
    // and suppresses the toast.
    val playerMode = if (nav.appState == AppState.MAIN) currentPlayerMode() else null
    val placement = when {
        nav.appState != AppState.MAIN -> VideoPlacement.HIDDEN
        else -> currentVideoPlacement(playerMode)
    }
    val fullscreenWindow = WindowFullscreen.isActive
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OpusColors.ink),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title bar disappears only when both the window is fullscreen and a player mode
            // is active.
            if (!fullscreenWindow || playerMode == null) {
                WinTitleBar(windowState, exit)
            }
            // weight(1f) gives this box the height left after the title bar. Its window bounds
            // become videoLayout.contentRect, which feeds both fullRect and the mini-player rect.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .onGloballyPositioned { videoLayout.contentRect = it.boundsInWindow() },
            ) {
                when (nav.appState) {
                    AppState.BOOTSTRAP -> BootstrapScreen()
                    AppState.LAUNCH -> LaunchHost()
                    AppState.MAIN -> MainShell(window, windowState)
                }
            }
        }
        // VideoHost is placed after the Column, so the video draws over the screen content rather
        // than inside it.
        if (nav.appState == AppState.MAIN) {
            // While opening or on an error, the video area is moved outside the window.
            VideoHost(
                engineController = container.engineController,
                placement = placement,
                dockedRect = when (playback.playbackLifecycleState) {
                    is PlaybackLifecycleState.Opening,
                    is PlaybackLifecycleState.Failed -> anchorFrame.translate(20_000f, 0f)

                    else -> anchorFrame
                },
                fullRect = videoLayout.contentRect,
                miniRect = MiniPlayer.rect(videoLayout.contentRect, LocalDensity.current.density),
                onMouseActivity = remember(playerEvents) { { playerEvents.onActivity() } },
                onDoubleClick = remember(playerEvents) { { playerEvents.onDoubleClick() } },
            )
        }
        // Everything from here on is drawn above the video host.
        LoadingOverlay()
        if (playerMode == null) {
            NotificationToast(
                state = popup,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 24.dp),
            )
        }
        if (auth.showForce) ForceUpdateDialog()
        // The notice appears only when the runtime reports VLC as definitely unavailable, not
        // while its state is still unknown.
        if (!VlcRuntime.isAvailableOrUnknown()) {
            Text(
                win("win_vlc_missing"),
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                color = OpusColors.magentaSoft,
            )
        }
    }
}

/**
 * Only Uri data gets the OkHttp fetcher. The callFactory lambda reads container.httpClient each
 * time it is invoked, rather than holding a client of its own.
 */
private fun newImageLoader(container: AppContainer, context: PlatformContext): ImageLoader {
    // Images are loaded with the app's shared HTTP client.
    val components = ComponentRegistry.Builder()
        .add(
            OkHttpNetworkFetcherFactory(callFactory = { container.httpClient }),
            Uri::class,
        )
        .build()
    // Crossfade is switched on for every request this loader runs unless a request overrides it.
    return ImageLoader.Builder(context)
        .components(components)
        .crossfade(true)
        .build()
}
