package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowState

import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.browse.LibraryScreen
import com.talvalor.opus.media.player.ui.browse.LiveTvScreen
import com.talvalor.opus.media.player.ui.epg.EpgTicker
import com.talvalor.opus.media.player.ui.epg.GuideScreen
import com.talvalor.opus.media.player.ui.home.ContinueWatchingScreen
import com.talvalor.opus.media.player.ui.home.FavoritesScreen
import com.talvalor.opus.media.player.ui.home.HomeScreen
import com.talvalor.opus.media.player.ui.home.SearchScreen
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.notifications.WhatsNewDialog
import com.talvalor.opus.media.player.ui.settings.SettingsScreen
import com.talvalor.opus.media.player.ui.theme.OpusColors

import java.awt.Window

// Main shell composable: collects navigation state, runs its launched and disposable
// effects, lays out the sidebar and the tab content, and shows the dialogs and overlays.
@Composable
fun MainShell(owner: Window, windowState: WindowState) {
    val container = LocalContainer.current
    val nav by container.coordinator.state.collectAsState()
    val paywall by container.paywallManager.state.collectAsState()
    // A non-null value shows GetOnPhoneDialog. Dismissing the dialog resets it to null.
    var phoneApp by remember { mutableStateOf<PhoneApp?>(null) }
    // Shows the playlist editor over the app shell.
    var showCurrentPlaylist by remember { mutableStateOf(false) }

    // Dismiss any app overlay while a player is up.
    val playerMode = currentPlayerMode()
    LaunchedEffect(playerMode) {
        // This reruns whenever playerMode changes, but it only dismisses when a player appears,
        // not when it closes.
        if (playerMode != null) AppOverlay.dismiss()
    }

    // Start every page change from a clean overlay.
    LaunchedEffect(nav.selectedTab, showCurrentPlaylist) { AppOverlay.dismiss() }

    // Global clock for the guide ticker, stopped when the shell leaves composition.
    DisposableEffect(Unit) { onDispose { EpgTicker.stop() } }
    // rememberCoroutineScope is cancelled when the shell leaves composition, so the ticker's
    // coroutines cannot outlive it, even apart from the EpgTicker.stop() call above.
    val tickerScope = rememberCoroutineScope()
    LaunchedEffect(Unit) { EpgTicker.start(tickerScope) }

    // Global Ctrl+K search (desktop "command palette").
    KeyHandler {
        // Only KeyDown counts, so the key's release does not trigger the search a second time.
        if (it.type == KeyEventType.KeyDown &&
            it.isCtrlPressed &&
            it.key == Key.K
        ) {
            // Clear the full-screen preview first, or it would stay layered over the search tab.
            container.coordinator.dismissFullScreen()
            container.coordinator.selectTab(AppTab.SEARCH)
            // Returning true consumes the key event, so other handlers never see Ctrl+K. False
            // passes every other key on.
            true
        } else false
    }

    Row(modifier = Modifier.fillMaxSize().background(OpusColors.Ink)) {
        Sidebar(
            // The toggle button stands in for the active tab while you edit your playlist.
            selected = if (showCurrentPlaylist) null else nav.selectedTab,
            editingPlaylist = showCurrentPlaylist,
            onSelect = { tab ->
                showCurrentPlaylist = false
                AppOverlay.dismiss()
                container.coordinator.selectTab(tab)
            },
            onTogglePlaylist = {
                if (showCurrentPlaylist) showCurrentPlaylist = false
                else { container.coordinator.dismissFullScreen(); showCurrentPlaylist = true }
            },
        )
        // weight(1f) gives the content all the width the sidebar leaves.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // Adding an AppTab value means adding a branch here.
            when (nav.selectedTab) {
                AppTab.HOME -> HomeScreen()
                AppTab.LIVE_TV -> LiveTvScreen()
                AppTab.MOVIES -> LibraryScreen(StreamType.VOD)
                AppTab.SERIES -> LibraryScreen(StreamType.SERIES)
                AppTab.GUIDE -> GuideScreen()
                AppTab.CONTINUE_WATCHING -> ContinueWatchingScreen()
                AppTab.FAVORITES -> FavoritesScreen()
                AppTab.SEARCH -> SearchScreen()
                // The tab screen stays composed under a PageLayer, so it keeps its state while the
                // preview or playlist editor is showing.
                AppTab.SETTINGS -> SettingsScreen(onOpenPhoneApp = { phoneApp = it })
            }

            // In-app preview lives over the shell content, with the sidebar reachable.
            when {
                // The preview wins over the playlist editor, since only the first matching branch
                // runs.
                nav.activeFullScreen == FullScreenDestination.Preview ->
                    PageLayer { PreviewPlayer() }

                // The playlist editor replaces the tab content, with the
                // shell's own sidebar still reachable.
                showCurrentPlaylist -> PageLayer {
                    EditPlaylistScreen()
                }
            }
        }
    }

    // Player hosts for on-demand and live playback.
    when (playerMode) {
        PlayerMode.VOD -> OnDemandHost(owner, windowState)
        PlayerMode.LIVE_FRAMELESS -> LiveHost(owner, windowState, route = true)
        PlayerMode.LIVE_FRAMED -> LiveHost(owner, windowState, route = false)
        // The null branch keeps this when exhaustive over the nullable mode.
        null -> Unit
    }

    // Free-limit paywall. Only shown when no player is up.
    if (paywall.isPresented && playerMode == null) {
        FreeLimitDialog(onDismiss = container.paywallManager::dismiss)
    }

    // Dialog for the phone app picked in Settings.
    phoneApp?.let { app ->
        GetOnPhoneDialog(app) { phoneApp = null }
    }

    // What's-new notification, only when no player is up.
    if (playerMode == null) WhatsNewDialog()

    // App-level overlay (see AppOverlay); hidden while a player is up.
    if (playerMode == null) AppOverlay.content?.invoke()
}
