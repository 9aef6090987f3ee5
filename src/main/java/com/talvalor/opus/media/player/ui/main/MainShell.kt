/*
 * Builds the desktop app's main window shell: a fixed sidebar beside the selected tab's screen,
 * page layers for the playlist editor, preview and settings detail, and on top of these the active
 * player host, dialogs and the app overlay. currentPlayerMode turns navigation and live preview
 * state into the player host MainShell composes. currentVideoPlacement maps that mode, the paywall
 * and the tab to where the video surface sits. The player hosts set handlers on the shared
 * PlayerEvents inside disposable effects, and their key handlers try window shortcuts (F, Escape)
 * before mapping keys to remote button actions. Sidebar clicks go through helpers that close the
 * playlist editor, keep or dismiss the player route depending on the mini player, and then select
 * the tab.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowState
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.playback.LivePreviewPresentation
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.stores.support.PaywallManager
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.auth.OpusLogo
import com.talvalor.opus.media.player.ui.browse.LibraryScreen
import com.talvalor.opus.media.player.ui.browse.LiveTvScreen
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.components.NotificationToast
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.PlaylistAvatar
import com.talvalor.opus.media.player.ui.components.QrCode
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.epg.EpgTicker
import com.talvalor.opus.media.player.ui.epg.GuideScreen
import com.talvalor.opus.media.player.ui.home.ContinueWatchingScreen
import com.talvalor.opus.media.player.ui.home.FavoritesScreen
import com.talvalor.opus.media.player.ui.home.HomeScreen
import com.talvalor.opus.media.player.ui.home.SearchScreen
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.FullScreenRoute
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import com.talvalor.opus.media.player.ui.notifications.WhatsNewDialog
import com.talvalor.opus.media.player.ui.player.LiveChrome
import com.talvalor.opus.media.player.ui.player.MiniChrome
import com.talvalor.opus.media.player.ui.player.OnDemandChrome
import com.talvalor.opus.media.player.ui.player.live.LivePlaybackViewModel
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel
import com.talvalor.opus.media.player.ui.player.shared.RemoteButtonAction
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.settings.SettingsScreen
import com.talvalor.opus.media.player.ui.settings.SettingsDetailScreen
import com.talvalor.opus.media.player.ui.theme.OpusColors
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Static local: providing a different instance would recompose everything below it, but the hosts
 * only reassign handler properties on the instance they read, and that triggers no recomposition.
 * Without a provider, reads get the instance built by the default factory.
 */
val LocalPlayerEvents = staticCompositionLocalOf { PlayerEvents() }
/** Which video surface, if any, the app should be presenting right now. */
@Composable
fun currentPlayerMode(): PlayerMode? {
    val container = LocalContainer.current
    // Collecting both flows here makes any composable that calls this recompose when navigation or
    // preview state changes; the when below is checked top to bottom and the first match wins.
    val nav by container.coordinator.state.collectAsState()
    val preview by container.previewPlayerManager.state.collectAsState()
    // The last pushed full-screen route decides; activeFullScreen is consulted only when the route
    // path is empty. Example: path [LIVE_PLAYER] with activeFullScreen Player gives LIVE_ROUTE,
    // not ON_DEMAND.
    val top = nav.fullScreenPath.lastOrNull()
    return when {
        // Checked ahead of the player routes only while the mini player is active, so a
        // full-screen live preview takes over from a minimised on-demand player. Without the mini
        // player the same preview condition is tested again after both route cases, and it loses
        // to them.
        MiniPlayer.active && preview.isLivePreviewVisible &&
            preview.livePreviewPresentation == LivePreviewPresentation.FULLSCREEN -> PlayerMode.LIVE_PREVIEW
        top == FullScreenRoute.PLAYER || (top == null && nav.activeFullScreen == FullScreenDestination.Player) ->
            PlayerMode.ON_DEMAND
        top == FullScreenRoute.LIVE_PLAYER || (top == null && nav.activeFullScreen == FullScreenDestination.LivePlayer) ->
            PlayerMode.LIVE_ROUTE
        preview.isLivePreviewVisible &&
            preview.livePreviewPresentation == LivePreviewPresentation.FULLSCREEN -> PlayerMode.LIVE_PREVIEW
        else -> null
    }
}

/** Tabs whose screens report a box to the shared live preview anchor. */
private val DOCKING_TABS = setOf(AppTab.LIVE_TV, AppTab.HOME, AppTab.FAVORITES)

/**
 * Decides where the video surface sits for a given mode, in order: an on-demand player in mini
 * mode gives MINI, any other non-null mode gives FULLSCREEN, and the paywall and docking rules
 * apply only with no mode. Example: mode null, preview visible, no full-screen destination and tab
 * HOME gives DOCKED; the same on MOVIES gives HIDDEN, and with the paywall presented it is HIDDEN
 * on any tab.
 */
@Composable
fun currentVideoPlacement(mode: PlayerMode?): VideoPlacement {
    val container = LocalContainer.current
    val nav by container.coordinator.state.collectAsState()
    val preview by container.previewPlayerManager.state.collectAsState()
    val paywall by container.paywallManager.state.collectAsState()
    return when {
        mode == PlayerMode.ON_DEMAND && MiniPlayer.active -> VideoPlacement.MINI
        mode != null -> VideoPlacement.FULLSCREEN
        // The free-limit dialog is drawn in the window, and no video surface may cover it.
        paywall.isPresented -> VideoPlacement.HIDDEN
        // Docked on the tabs that show the preview anchor (Live TV, Home, Favorites) with no
        // full-screen destination open.
        preview.isLivePreviewVisible && nav.activeFullScreen == null &&
            nav.selectedTab in DOCKING_TABS -> VideoPlacement.DOCKED
        else -> VideoPlacement.HIDDEN
    }
}

// Main shell composable: collects navigation state, runs its launched and disposable
// effects, lays out the sidebar and the tab content, and shows the dialogs and overlays.
@Composable
fun MainShell(owner: Window, windowState: WindowState) {
    val container = LocalContainer.current
    val nav by container.coordinator.state.collectAsState()
    val paywall by container.paywallManager.state.collectAsState()
    // Phone app whose download dialog is open; null means no dialog. The Settings callback sets it
    // and the dialog's close resets it to null.
    val phoneApp = remember { mutableStateOf<PhoneApp?>(null) }
    // Shows the playlist editor over the app shell.
    val showCurrentPlaylist = remember { mutableStateOf(false) }
    // Second collection of the same flow, kept as a State so the sidebar helpers can read its
    // current value when a click happens.
    val navState = container.coordinator.state.collectAsState()

    // Dismiss any app overlay while a player is up.
    val playerMode = currentPlayerMode()
    // Keyed on the mode, so it re-runs on every change. Only a change to a non-null mode dismisses
    // the overlay; returning to null leaves it alone.
    LaunchedEffect(playerMode) {
        if (playerMode != null) AppOverlay.dismiss()
    }

    // Start every page change from a clean overlay.
    LaunchedEffect(nav.selectedTab, showCurrentPlaylist.value) { AppOverlay.dismiss() }

    // Global clock for the guide ticker, stopped when the shell leaves composition.
    DisposableEffect(Unit) { onDispose { EpgTicker.stop() } }
    // The dispose result built by MainShellOverlayDispose runs when the shell leaves composition,
    // alongside the ticker stop above.
    DisposableEffect(Unit) { disposeMainShellEffect() }
    // The ticker is started in the shell's own coroutine scope, which Compose cancels when the
    // shell leaves composition; the effect above also calls EpgTicker.stop() at that point.
    val tickerScope = rememberCoroutineScope()
    LaunchedEffect(Unit) { EpgTicker.start(tickerScope) }

    // Global Ctrl+K search (desktop "command palette").
    KeyHandler {
        // Returning true consumes the key. Any other key, and the key-up of Ctrl+K, returns false
        // so other handlers still see it.
        if (it.type == KeyEventType.KeyDown &&
            it.isCtrlPressed &&
            it.key == Key.K
        ) {
            // Full screen is dismissed first so the Search tab is not left behind a full-screen
            // destination.
            container.coordinator.dismissFullScreen()
            container.coordinator.selectTab(AppTab.SEARCH)
            true
        } else false
    }

    // The sidebar has a fixed width; the tab area takes the remaining width through weight(1f).
    Row(modifier = Modifier.fillMaxSize().background(OpusColors.ink)) {
        Sidebar(
            // The toggle button stands in for the active tab while you edit your playlist.
            selected = if (showCurrentPlaylist.value) null else nav.selectedTab,
            playlistSelected = showCurrentPlaylist.value,
            onSelect = { tab ->
                AppOverlay.dismiss()
                container.mainShellSelectTab(showCurrentPlaylist, navState, tab)
            },
            onOpenPlaylist = {
                if (showCurrentPlaylist.mainShellShowPlaylist()) showCurrentPlaylist.setMainShellShowPlaylist(false)
                else container.mainShellOpenPlaylist(navState, showCurrentPlaylist)
            },
        )
        // Children stack in order: the tab screen first, then at most one page layer drawn over
        // it.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            when (nav.selectedTab) {
                AppTab.HOME -> HomeScreen()
                AppTab.LIVE_TV -> LiveTvScreen()
                AppTab.MOVIES -> LibraryScreen(StreamType.VOD)
                AppTab.SERIES -> LibraryScreen(StreamType.SERIES)
                AppTab.GUIDE -> GuideScreen()
                AppTab.CONTINUE_WATCHING -> ContinueWatchingScreen()
                AppTab.FAVORITES -> FavoritesScreen()
                AppTab.SEARCH -> SearchScreen()
                AppTab.SETTINGS -> SettingsScreen(onOpenPhoneApp = { phoneApp.mainShellOpenPhoneApp(it) })
            }

            // In-app preview lives over the shell content, with the sidebar reachable.
            when {
                // Branches are tested in order, so a Preview destination covers the playlist
                // editor when both are set, and the editor covers a settings detail.
                nav.activeFullScreen == FullScreenDestination.Preview ->
                    PageLayer(ComposableSingletonsMainShell.detailPage)

                // The playlist editor replaces the tab content, with the
                // shell's own sidebar still reachable.
                showCurrentPlaylist.value -> PageLayer(ComposableSingletonsMainShell.currentPlaylistPage)

                // Player settings and the support center open over the tab content; back leaves
                // them through dismissFullScreen.
                nav.activeFullScreen is FullScreenDestination.SettingsDetail -> PageLayer {
                    // The explicit cast is needed because nav is a delegated property, which
                    // Kotlin will not smart-cast after the is check.
                    SettingsDetailScreen(
                        route = (nav.activeFullScreen as FullScreenDestination.SettingsDetail).route,
                        onBack = container.coordinator::dismissFullScreen,
                    )
                }
            }
        }
    }

    // Player hosts for on-demand and live playback.
    when (playerMode) {
        // Each host runs its own effects and key handler. When the mode changes, the old host
        // leaves composition and its disposable effect is disposed.
        PlayerMode.ON_DEMAND -> OnDemandHost(owner, windowState)
        PlayerMode.LIVE_ROUTE -> LiveHost(owner, windowState, route = true)
        PlayerMode.LIVE_PREVIEW -> LiveHost(owner, windowState, route = false)
        null -> Unit
    }

    // Free-limit paywall. Only shown when no player is up.
    if (paywall.isPresented && playerMode == null) {
        // The manager's dismiss becomes the dialog's onClose: the back button calls it directly,
        // and the recheck button hands it to refreshFreeLimit.
        FreeLimitDialog(onDismiss = container.paywallManager::dismiss)
    }

    // Dialog for the phone app picked in Settings.
    phoneApp.value?.let { app ->
        GetOnPhoneDialog(app) { phoneApp.value = null }
    }

    // What's-new notification, only when no player is up.
    if (playerMode == null) WhatsNewDialog()

    // App-level overlay (see AppOverlay); hidden while a player is up.
    if (playerMode == null) AppOverlay.content?.invoke()
}

// Full-size ink-coloured layer; the no-op click handler keeps touches from reaching what lies beneath.
@Composable
private fun PageLayer(content: @Composable () -> Unit) {
    // Fills the tab area with the ink background so the tab screen beneath is fully hidden;
    // content starts at the top start corner.
    Box(
        Modifier
            .fillMaxSize()
            .background(OpusColors.ink)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Hosts on-demand playback: it creates the player view model, wires the shared player events in a
 * disposable effect, and composes either the mini chrome alone or the full chrome with key
 * handling.
 */
@Composable
private fun OnDemandHost(
    owner: Window,
    windowState: WindowState,
) {
    // The factory runs with the container as receiver and builds a new on-demand view model
    // through newOnDemandPlayer.
    val viewModel = rememberViewModel { onDemandHostViewModel() }
    val coordinator = LocalContainer.current.coordinator
    val events = LocalPlayerEvents.current
    val layout = LocalVideoLayout.current
    val popup = LocalContainer.current.uiManager.popup.collectAsState()
    // Remembered per window so the effect and the chrome get the same toggle lambda across
    // recompositions.
    val toggleFullscreen = remember(owner) { { WindowFullscreen.toggle(owner) } }

    // Keyed on the view model only, so the handlers are installed once per view model. The dispose
    // object built in onDemandHostEffect runs when the host leaves composition or the view model
    // changes.
    DisposableEffect(viewModel) {
        onDemandHostEffect(events, viewModel, toggleFullscreen, owner, coordinator)
    }

    // In mini mode the overlay window is placed at a rect that MiniPlayer.rect derives from the
    // layout's content rect and the screen density.
    if (MiniPlayer.active) {
        val density = LocalDensity.current.density
        PlayerOverlayWindow(
            owner = owner,
            contentRect = MiniPlayer.rect(layout.contentRect, density),
        ) {
            OnDemandHostContent(viewModel)
        }
        // Mini-player mode draws only the mini chrome and registers no key handler. The events
        // wired above stay installed.
        return
    }

    // Key-down events: window shortcuts first, then remote buttons mapped to player actions.
    val handleKey =
        remember(owner, windowState, viewModel) {
            // Order matters: non-down events are ignored, window shortcuts are tried first so F
            // (and Escape while in fullscreen) never reach the player, and keys with no remote
            // mapping return false to stay unconsumed. Example: Escape in a window becomes MENU;
            // Escape in fullscreen only exits fullscreen.
            onKey@{ event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) {
                    false
                } else if (handleWindowKeys(event, owner, windowState)) {
                    true
                } else {
                    val action = event.toRemoteAction() ?: return@onKey false
                    // While the chrome is hidden, every mapped action goes to
                    // handleRemoteWhileHidden instead of the visible-chrome table below.
                    val hidden = viewModel.chrome.value.interaction is InteractionState.Hidden
                    if (hidden) {
                        viewModel.handleRemoteWhileHidden(action)
                    } else {
                        when (action) {
                            // Left passes the negated step and right the positive step to
                            // seekByAndShow.
                            RemoteButtonAction.LEFT -> viewModel.seekByAndShow(-OnDemandPlayerViewModel.SEEK_STEP_SECONDS)
                            RemoteButtonAction.RIGHT -> viewModel.seekByAndShow(OnDemandPlayerViewModel.SEEK_STEP_SECONDS)
                            RemoteButtonAction.PLAY_PAUSE -> viewModel.handlePlayPause()
                            RemoteButtonAction.MENU -> {
                                val interaction = viewModel.chrome.value.interaction
                                // The player is closed only when no picker is open and no scrub is
                                // in progress; otherwise the key goes to handleBack instead.
                                if (interaction.activePicker == null && !interaction.isScrubbing) {
                                    viewModel.closeAndGoBack()
                                } else {
                                    viewModel.handleBack()
                                }
                            }

                            else -> viewModel.bumpActivity()
                        }
                    }
                    // Every mapped key is consumed whether the chrome was hidden or not; the
                    // remaining visible-chrome actions (up, down, select) only call bumpActivity.
                    true
                }
            }
        }

    // Registered only in the full branch, because the mini branch returns before reaching it.
    KeyHandler(handler = handleKey)

    // In the full branch the overlay window covers the whole content rect and uses the
    // four-argument content overload.
    PlayerOverlayWindow(owner = owner, contentRect = layout.contentRect) {
        OnDemandHostContent(viewModel, toggleFullscreen, owner, popup)
    }
}

/**
 * Hosts live playback both for a routed live player (route true) and for a full-screen live
 * preview (route false). The flag is passed to the view model factory, and it picks the back
 * behaviour and how a picked channel is played.
 */
@Composable
private fun LiveHost(owner: Window, windowState: WindowState, route: Boolean) {
    val container = LocalContainer.current
    // route is handed to rememberViewModel together with a factory that builds the live view model
    // from the container it receives.
    val viewModel = rememberViewModel(route) { liveHostViewModel(it) }
    val events = LocalPlayerEvents.current
    val layout = LocalVideoLayout.current
    val popup = container.uiManager.popup.collectAsState()

    val toggleFullscreen = remember(owner) { { WindowFullscreen.toggle(owner) } }
    // Scope of this host's composition; coroutines launched from the channel picker run in it and
    // are cancelled when the host leaves.
    val shellScope = rememberCoroutineScope()
    // Route mode closes the player, then pops one full-screen route if any are stacked, or
    // dismisses full screen when the path is empty. Preview mode demotes the live preview and also
    // stops it unless the selected tab, read at call time, is Live TV. Remembered on route and
    // container so the key handler and chrome get a stable lambda.
    val onBack = remember(route, container) {
        {
            if (route) {
                container.playerManager.closePlayer()
                val coordinator = container.coordinator
                when {
                    !coordinator.isFullScreenPathEmpty -> coordinator.popFullScreenRoute()
                    else -> coordinator.dismissFullScreen()
                }
            } else {
                container.previewPlayerManager.demoteLivePreview()
                if (container.coordinator.selectedTab != AppTab.LIVE_TV) {
                    container.previewPlayerManager.stopLivePreview()
                }
            }
        }
    }

    // Keyed on the view model: liveHostEffect calls onAppear and takes over onDoubleClick each
    // time a new view model is installed.
    DisposableEffect(viewModel) {
        liveHostEffect(viewModel, events, toggleFullscreen, owner)
    }

    // Same order as the on-demand handler: non-down events are ignored and window shortcuts win.
    // Up and Down are passed on as LEFT and RIGHT, Play/Pause is consumed with no action so Space
    // does not reach other handlers, and only MENU passes hidesInfoBeforeBack = false.
    val onKeyEvent = remember(owner, windowState, viewModel, onBack) {
        { event: KeyEvent ->
            when {
                event.type != KeyEventType.KeyDown -> false
                handleWindowKeys(event, owner, windowState) -> true
                else -> {
                    val action = event.toRemoteAction()
                    if (action == null) {
                        false
                    } else {
                        when (action) {
                            RemoteButtonAction.MENU -> viewModel.handleBack(onBack, hidesInfoBeforeBack = false)
                            RemoteButtonAction.PLAY_PAUSE -> Unit
                            RemoteButtonAction.UP -> viewModel.handleRemoteAction(RemoteButtonAction.LEFT, onBack, hidesInfoBeforeBack = true)
                            RemoteButtonAction.DOWN -> viewModel.handleRemoteAction(RemoteButtonAction.RIGHT, onBack, hidesInfoBeforeBack = true)
                            RemoteButtonAction.LEFT,
                            RemoteButtonAction.RIGHT,
                            RemoteButtonAction.SELECT ->
                                viewModel.handleRemoteAction(action, onBack, hidesInfoBeforeBack = true)
                        }
                        true
                    }
                }
            }
        }
    }

    KeyHandler(handler = onKeyEvent)

    // Live hosts always use the full content rect; there is no mini branch here.
    PlayerOverlayWindow(owner, layout.contentRect) {
        LiveHostContent(viewModel, container, onBack, toggleFullscreen, route, shellScope, popup)
    }
}

/**
 * F toggles fullscreen on any key-down, whatever modifiers are held. Escape is consumed only while
 * fullscreen is active, so in a window it falls through to the MENU mapping.
 */
private fun handleWindowKeys(event: KeyEvent, owner: Window, windowState: WindowState): Boolean {
    return when {
        event.key == Key.F -> {
            WindowFullscreen.toggle(owner)
            true
        }
        event.key == Key.Escape && WindowFullscreen.isActive -> {
            WindowFullscreen.exit(owner)
            true
        }
        else -> false
    }
}

/**
 * Maps keyboard, channel and media keys onto the remote button actions both hosts share. Unmapped
 * keys give null, which the hosts treat as not handled. Escape and Backspace both map to MENU.
 */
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

/**
 * Expanded sidebar navigation.
 */
@Composable
private fun Sidebar(selected: AppTab?, playlistSelected: Boolean, onSelect: (AppTab) -> Unit, onOpenPlaylist: () -> Unit) {
    val container = LocalContainer.current
    val authManager = container.authManager
    val playlistManager = container.playlistManager

    // Both flows are collected so the premium card and the playlist row recompose when the account
    // or the selected playlist changes.
    val authState by authManager.state.collectAsState()
    val playlistState by playlistManager.state.collectAsState()

    val account = authState.account
    // True only when an account exists, its access is present and isPremium is true; a signed-out
    // state counts as the free plan.
    val isPremium = account?.access?.isPremium == true

    // Fixed 232 dp column with items spaced 4 dp apart.
    Column(
        modifier = Modifier
            .width(232.dp)
            .fillMaxHeight()
            .background(OpusColors.sidebar)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Logo + wordmark
        Row(
            modifier = Modifier.padding(start = 8.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OpusLogo(size = 30)
            Text("Opus", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        // Search field that opens the Search tab
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(OpusColors.surfaceRaised)
                .border(1.dp, Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
                .pressable(onClick = { onSelect(AppTab.SEARCH) })
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(16.dp), OpusColors.textSecondary)
            Text(
                text = str(R.string.search),
                color = OpusColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // Hint text only; the shortcut itself is handled by MainShell's key handler.
            Text("Ctrl+K", color = OpusColors.textMuted, fontSize = 11.sp)
        }

        Spacer(Modifier.height(10.dp))

        // Navigation
        listOf(
            AppTab.HOME, AppTab.LIVE_TV, AppTab.MOVIES, AppTab.SERIES,
            AppTab.GUIDE, AppTab.FAVORITES, AppTab.CONTINUE_WATCHING,
        ).forEach { tab ->
            NavItem(tab = tab, selected = selected == tab, onClick = { onSelect(tab) })
        }

        // Takes all leftover height, so the premium card, playlist controls and Settings sit at
        // the bottom.
        Spacer(Modifier.weight(1f))

        // Premium / upgrade card
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(OpusColors.surfaceRaised)
                .border(
                    1.dp,
                    if (isPremium) Color(0x73CE0171) else OpusColors.line,
                    RoundedCornerShape(10.dp),
                )
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (isPremium) OpusColors.magenta else OpusColors.line),
                contentAlignment = Alignment.Center,
            ) {
                // Premium accounts get the premium badge on the magenta tile; all others get the
                // phone icon on the line-coloured tile.
                Icon(
                    if (isPremium) Icons.Filled.WorkspacePremium else Icons.Filled.PhoneIphone,
                    null, Modifier.size(16.dp), Color.White,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = if (isPremium) str(R.string.premium) else win("win_free_plan"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (isPremium) win("win_premium_active") else win("win_upgrade_on_phone"),
                    color = OpusColors.textSecondary,
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                )
            }
        }

        // Playlist selector row
        val playlist = playlistState.selectedPlaylist
        // Tapping the row toggles the playlist editor through onOpenPlaylist. The tinted
        // background marks it as open, while selected is null so no nav item is highlighted.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (playlistSelected) Color(0x29CE0171) else Color.Transparent)
                .pressable(onClick = onOpenPlaylist)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With no playlist selected the avatar gets null and the name falls back to the
            // no-playlist string.
            PlaylistAvatar(playlist = playlist, size = 28.dp)
            Text(
                text = playlist?.name ?: str(R.string.no_playlist_selected),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(Icons.Filled.UnfoldMore, null, Modifier.size(14.dp), OpusColors.textMuted)
        }

        // Goes straight to the launch flow's playlist selection instead of through onSelect, so
        // the overlay and the playlist editor state are not touched here.
        OpusButton(
            text = win("win_change_playlist"),
            onClick = { container.coordinator.goToLaunch(LaunchRoute.PLAYLIST_SELECTION) },
            height = 36.dp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
        )

        // Settings sits apart from the list at the bottom but is selected through the same
        // onSelect path as the other tabs.
        NavItem(AppTab.SETTINGS, selected == AppTab.SETTINGS) { onSelect(AppTab.SETTINGS) }
    }
}

/**
 * One sidebar row. When selected it gets a tinted fill and border, white icon and text and
 * semibold weight; otherwise it is transparent with secondary-coloured text.
 */
@Composable
private fun NavItem(tab: AppTab, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color(0x29CE0171) else Color.Transparent)
            .border(1.dp, if (selected) Color(0x59CE0171) else Color.Transparent, RoundedCornerShape(8.dp))
            .pressable(onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            tab.icon,
            null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) Color.White else OpusColors.textSecondary,
        )
        Text(
            str(tab.titleRes),
            color = if (selected) Color.White else OpusColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

// ---- Force-update --------------------------------------------------------

@Composable
fun ForceUpdateDialog() {
    // No dismiss handler is passed to the scrim.
    DialogScrim {
        // The force-update card is drawn with the scrim's BoxScope as its receiver.
        ComposableSingletonsMainShell.forceUpdateCard(this)
    }
}

/**
 * Emits nothing while the loading state is not visible; otherwise the spinner content is shown
 * over a scrim that gets no dismiss handler.
 */
@Composable
fun BoxScope.LoadingOverlay() {
  val container = LocalContainer.current
  val loading by container.uiManager.loading.collectAsState()
  if (!loading.visible) return
  DialogScrim {
    loadingOverlayContent(loading)
  }
}

private fun State<NavigationCoordinator.State>.currentPlayerModeNav(): NavigationCoordinator.State = value

private fun State<PreviewPlayerManager.State>.currentPlayerModePreview(): PreviewPlayerManager.State = value

private fun State<NavigationCoordinator.State>.currentVideoPlacementNav(): NavigationCoordinator.State = value

private fun State<PreviewPlayerManager.State>.currentVideoPlacementPreview(): PreviewPlayerManager.State = value

private fun State<NavigationCoordinator.State>.mainShellNav(): NavigationCoordinator.State = value

private fun State<PaywallManager.State>.mainShellPaywall(): PaywallManager.State = value

private fun MutableState<PhoneApp?>.mainShellPhoneApp(): PhoneApp? = value

private fun MutableState<PhoneApp?>.setMainShellPhoneApp(app: PhoneApp) { value = app }

private fun MutableState<Boolean>.mainShellShowPlaylist(): Boolean = value

private fun MutableState<Boolean>.setMainShellShowPlaylist(value: Boolean) { this.value = value }

/**
 * Builds the shell's dispose result from MainShellOverlayDispose for the DisposableEffect in
 * MainShell.
 */
private fun DisposableEffectScope.disposeMainShellEffect(): DisposableEffectResult = MainShellOverlayDispose()

/**
 * Handles a sidebar tab click. The playlist editor is always closed first, and the tab is selected
 * last. Example: mini player on, Player active with an empty path, Movies clicked: no present call
 * is made, the editor closes and the tab switches.
 */
private fun AppContainer.mainShellSelectTab(
  showCurrentPlaylist: MutableState<Boolean>, nav: State<NavigationCoordinator.State>, tab: AppTab,
) {
  showCurrentPlaylist.setMainShellShowPlaylist(false)
  // While the mini player is active, every tab except live TV keeps the player route in front.
  if (MiniPlayer.active && tab != AppTab.LIVE_TV) {
    // Player is presented again only when it is not already the sole full-screen state, that is,
    // when another destination is active or routes are stacked on the path.
    if (nav.mainShellNav().activeFullScreen != FullScreenDestination.Player || nav.mainShellNav().fullScreenPath.isNotEmpty()) {
      coordinator.presentFullScreen(FullScreenDestination.Player)
    }
  } else {
    // Without the mini player, or when Live TV is picked, any full-screen destination is
    // dismissed.
    coordinator.dismissFullScreen()
  }
  coordinator.selectTab(tab)
}

/**
 * Opens the playlist editor; the sidebar calls it only while the editor is closed. Full screen is
 * handled as in mainShellSelectTab, then any visible live preview is stopped, and the editor flag
 * is set last.
 */
private fun AppContainer.mainShellOpenPlaylist(
  nav: State<NavigationCoordinator.State>, showCurrentPlaylist: MutableState<Boolean>,
) {
  // While the mini player is active, the playlist opens over the player route.
  if (MiniPlayer.active) {
    if (nav.mainShellNav().activeFullScreen != FullScreenDestination.Player || nav.mainShellNav().fullScreenPath.isNotEmpty()) {
      coordinator.presentFullScreen(FullScreenDestination.Player)
    }
  } else {
    coordinator.dismissFullScreen()
  }
  // The panel covers the tab, so a live preview stops as it does when the tab is left.
  if (previewPlayerManager.isLivePreviewVisible) previewPlayerManager.stopLivePreview()
  showCurrentPlaylist.setMainShellShowPlaylist(true)
}

/**
 * Called from the Settings screen's callback; a non-null app opens GetOnPhoneDialog in MainShell.
 */
private fun MutableState<PhoneApp?>.mainShellOpenPhoneApp(app: PhoneApp) { setMainShellPhoneApp(app) }

private fun AppContainer.onDemandHostViewModel(): OnDemandPlayerViewModel = newOnDemandPlayer()

private fun State<UIManager.PopupState>.onDemandHostPopup(): UIManager.PopupState = value

/**
 * Installs the on-demand handlers on the shared events object. Any user activity bumps the view
 * model's activity and shows the controls again if the chrome is hidden. The returned
 * OnDemandHostDispose receives the events, view model, window and coordinator, and Compose runs it
 * when the effect is disposed.
 */
private fun DisposableEffectScope.onDemandHostEffect(
  events: PlayerEvents,
  viewModel: OnDemandPlayerViewModel,
  toggleFullscreen: () -> Unit,
  owner: Window,
  coordinator: NavigationCoordinator,
): DisposableEffectResult {
  events.onActivity = {
    viewModel.bumpActivity()
    if (viewModel.chrome.value.interaction is InteractionState.Hidden) {
      viewModel.showControls()
    }
  }
  // A double click leaves the mini player first; otherwise it toggles fullscreen.
  events.onDoubleClick = {
    if (MiniPlayer.active) {
      // In mini mode a double click only turns the mini player off; fullscreen is not toggled by
      // the same click.
      MiniPlayer.active = false
    } else {
      toggleFullscreen()
    }
  }
  return OnDemandHostDispose(events, viewModel, owner, coordinator)
}

/**
 * One-argument overload used in mini-player mode: only the mini chrome, with no toast and no
 * fullscreen controls.
 */
@Composable
private fun OnDemandHostContent(viewModel: OnDemandPlayerViewModel) {
  MiniChrome(viewModel)
}

// The on-demand and live content hosts, the live channel picker and effect, and the sidebar
// state readers.
@Composable
private fun OnDemandHostContent(
    vm: OnDemandPlayerViewModel,
    toggleFullscreen: () -> Unit,
    owner: Window,
    popup: State<UIManager.PopupState>,
) {
    // The chrome fills the overlay window, and the notification toast sits 24 dp in from the
    // top-right corner.
    Box(Modifier.fillMaxSize()) {
        val isFullscreen = WindowFullscreen.isActive
        // Exiting fullscreen from the chrome also sets MiniPlayer.active to true, which turns the
        // mini player on.
        val exitFullscreen = remember(owner) {
            {
                WindowFullscreen.exit(owner)
                MiniPlayer.active = true
            }
        }
        OnDemandChrome(vm, isFullscreen, toggleFullscreen = toggleFullscreen, exitFullscreen = exitFullscreen)
        NotificationToast(
            state = popup.onDemandHostPopup(),
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 24.dp, end = 24.dp),
        )
    }
}

private fun liveHostViewModel(container: AppContainer): LivePlaybackViewModel = container.newLivePlayback()

private fun liveHostPopup(popup: State<UIManager.PopupState>): UIManager.PopupState = popup.value

// Starts the live view model and routes double clicks to fullscreen while the host is shown.
private fun DisposableEffectScope.liveHostEffect(
    vm: LivePlaybackViewModel,
    events: PlayerEvents,
    toggleFullscreen: () -> Unit,
    owner: Window,
): DisposableEffectResult {
    // onAppear runs each time the effect is entered, before the double-click route is taken over;
    // any onDoubleClick set earlier, such as the on-demand one, is replaced.
    vm.onAppear()
    events.onDoubleClick = toggleFullscreen
    // LiveHostDispose resets the double-click route before stopping the view model, so a double
    // click during teardown is no longer routed; then it leaves fullscreen so the window is not
    // left in it once the live host goes away.
    return LiveHostDispose(events, vm, owner)
}

/**
 * playInSlot carries LiveHost's route flag.
 */
@Composable
private fun LiveHostContent(
    vm: LivePlaybackViewModel,
    container: AppContainer,
    onBack: () -> Unit,
    toggleFullscreen: () -> Unit,
    playInSlot: Boolean,
    shellScope: CoroutineScope,
    popup: State<UIManager.PopupState>,
) {
    Box(Modifier.fillMaxSize()) {
        val isFullscreen = WindowFullscreen.isActive
        // A picked channel plays in the live slot when routed here, otherwise it is promoted
        // to the live preview.
        val onPick: (Channel) -> Unit = remember(playInSlot, shellScope, container) {
            { chosen: Channel ->
                if (playInSlot) shellScope.launch { startLivePlayback(container, chosen) }
                else container.previewPlayerManager.promoteLivePreview(chosen, PreviewSlot.LIVE)
            }
        }
        // In routed mode the picker launches startLivePlayback in shellScope, so that work is
        // cancelled if LiveHost leaves composition.
        LiveChrome(
            vm = vm,
            playerManager = container.playerManager,
            onBack = onBack,
            isFullscreen = isFullscreen,
            toggleFullscreen = toggleFullscreen,
            onPickChannel = onPick,
        )
        val popupState = liveHostPopup(popup)
        NotificationToast(
            state = popupState,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 24.dp, end = 24.dp),
        )
    }
}

private fun SidebarAuthState(authState: State<AuthManager.State>): AuthManager.State = authState.value
private fun SidebarPlaylistsState(playlists: State<PlaylistManager.State>): PlaylistManager.State = playlists.value

/** Free-limit paywall: shown over the shell when the paywall is presented and no player is up. */
@Composable
fun FreeLimitDialog(onDismiss: () -> Unit) {
    // The scope follows this dialog's composition, so a recheck still running is cancelled if the
    // dialog is removed, for example when a player comes up and MainShell stops showing it.
    val container = LocalContainer.current
    val scope = rememberCoroutineScope()
    DialogScrim { FreeLimitDialogContent(scope, container, onDismiss) }
}

@Composable
private fun BoxScope.FreeLimitDialogContent(scope: CoroutineScope, container: AppContainer, onClose: () -> Unit) {
    DialogCard(width = 540.dp) {
        FreeLimitDialogCard(scope, container, onClose)
    }
}

@Composable
private fun FreeLimitDialogCard(scope: CoroutineScope, container: AppContainer, onClose: () -> Unit) {
    Text(
        win("win_use_without_limits"),
        color = OpusColors.magentaSoft,
        fontSize = 12.sp,
        letterSpacing = 1.5.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        win("win_free_time_expired"),
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        win("win_free_limit_body"),
        color = OpusColors.textSecondary,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, OpusColors.line, RoundedCornerShape(12.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The QR encodes the device's login URL, the same value the phone-app dialog shows.
        QrCode(container.device.qrLoginURL, Modifier.size(96.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                win("win_get_opus_on_phone"),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                win("win_get_opus_body"),
                color = OpusColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
    // Launched in the caller's scope so the recheck can suspend without blocking composition; it
    // receives onClose, so whether the dialog closes is left to refreshFreeLimit.
    OpusButton(
        text = win("win_check_again"),
        onClick = {
            scope.launch {
                refreshFreeLimit(container, onClose)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        height = 52.dp,
    )
    // Back home only calls onClose, which MainShell wires to the paywall manager's dismiss; no
    // recheck is made.
    OpusButton(
        text = win("win_back_home"),
        onClick = onClose,
        style = ButtonStyle.GHOST,
    )
}

/**
 * Unlike the force-update and loading scrims, this scrim gets onClose as its dismiss handler. Any
 * PhoneApp other than VPN gets the remote icon, title and body.
 */
@Composable
private fun GetOnPhoneDialog(app: PhoneApp, onClose: () -> Unit) {
    val container = LocalContainer.current
    DialogScrim(onDismiss = onClose) {
        DialogCard(width = 520.dp) {
            val painterRes = painterResource(if (app == PhoneApp.VPN) "drawable/opus_vpn_icon.png" else "drawable/opus_tv_remote_icon.png")
            Image(painterRes, contentDescription = null, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)))
            Text(if (app == PhoneApp.VPN) str(R.string.opus_vpn_2) else str(R.string.opus_tv_remote), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                text = if (app == PhoneApp.VPN) win("win_vpn_body") else win("win_remote_body"),
                fontSize = 14.sp, color = OpusColors.textSecondary, lineHeight = 22.sp
            )
            val qrLogin = container.device.qrLoginURL
            QrCode(text = qrLogin, modifier = Modifier.size(200.dp))
            Text(win("win_scan_to_download"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(win("win_opens_store"), fontSize = 12.sp, color = OpusColors.textMuted)
            // Done calls the same onClose, which sets phoneApp back to null in MainShell.
            OpusButton(text = str(R.string.done), onClick = onClose, style = ButtonStyle.SECONDARY,
                modifier = Modifier.fillMaxWidth())
        }
    }
}

// Loading overlay content: a spinner, with an optional progress bar below it.
@Composable
private fun loadingOverlayContent(loading: UIManager.LoadingState) {
    // The spinner is always shown; the bar only when showBar is set. The fill is progress clamped
    // to 0..1 as a fraction of the 280 dp track: 0.5 gives 140 dp, 1.4 gives the full track and a
    // negative value gives none.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spinner(size = 48.dp)
        if (loading.showBar) {
            Box(
                modifier = Modifier
                    .width(280.dp)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(OpusColors.line),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(loading.progress.toFloat().coerceIn(0f, 1f))
                        .height(6.dp)
                        .background(OpusColors.magenta)
                )
            }
        }
    }
}
