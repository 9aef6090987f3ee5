/*
 * Holds the app's navigation state in one immutable snapshot inside a state flow, which callers
 * can observe or read through shortcut getters. Top-level transitions reset the launch stack and
 * any full-screen layer together, so old routes never carry over between bootstrap, launch and
 * main. Full-screen playback opens either as its own destination or as a route stacked over the
 * preview detail. Tab changes stop the old tab's previews and resume the live preview when
 * entering the live TV tab. After a handshake, account checks decide whether the app stays in
 * launch or moves to main.
 */
package com.talvalor.opus.media.player.ui.navigation

import com.talvalor.opus.media.player.core.storage.AppPreferences
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.stores.support.NavigationBridge
import com.talvalor.opus.media.player.stores.support.UIManager

import dagger.Lazy

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class NavigationCoordinator @Inject constructor(
    private val uiManager: UIManager,
    private val authManager: Lazy<AuthManager>,
    private val playlistManager: Lazy<PlaylistManager>,
    private val previewPlayerManager: Lazy<PreviewPlayerManager>,
    private val preferences: AppPreferences,
    navigationBridge: NavigationBridge
) : NavigationBridge.Delegate {
    /**
     * Every change goes through update with copy, so each transition replaces the whole snapshot
     * at once and collectors see no half-applied state.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val appState: AppState
        get() = _state.value.appState

    val selectedTab: AppTab
        get() = _state.value.selectedTab

    val launchPath: List<LaunchRoute>
        get() = _state.value.launchPath

    val currentLaunchRoute: LaunchRoute
        get() = _state.value.currentLaunchRoute

    val activeFullScreen: FullScreenDestination?
        get() = _state.value.activeFullScreen

    private var isLivePreviewAudioActive = false

    /**
     * Registering in the constructor sends the bridge's delegate calls here once this singleton is
     * created.
     */
    init { navigationBridge.delegate = this }

    /**
     * The tab is selected after the state reset. Preview side effects run only if the previous tab
     * was not already HOME.
     */
    fun goToMain() {
        _state.update {
            it.copy(
                appState = AppState.MAIN,
                launchRoot = LaunchRoute.LANDING,
                launchPath = emptyList(),
                activeFullScreen = null,
                fullScreenPath = emptyList()
            )
        }
        selectTab(AppTab.HOME)
        uiManager.setShowLogo(true)
    }

    /**
     * A null route falls back to LANDING. The selected tab is left as it was.
     */
    fun goToLaunch(initialRoute: LaunchRoute? = null) {
        _state.update {
            it.copy(
                appState = AppState.LAUNCH,
                launchRoot = initialRoute ?: LaunchRoute.LANDING,
                launchPath = emptyList(),
                activeFullScreen = null,
                fullScreenPath = emptyList()
            )
        }
    }

    /**
     * The state reset runs before selecting HOME, as in goToMain, but the logo flag is not changed
     * here.
     */
    override fun resetToBootstrap() {
        _state.update {
            it.copy(
                appState = AppState.BOOTSTRAP,
                launchRoot = LaunchRoute.LANDING,
                launchPath = emptyList(),
                activeFullScreen = null,
                fullScreenPath = emptyList()
            )
        }
        selectTab(AppTab.HOME)
    }

    /**
     * Duplicates are allowed, so pushing the same route twice needs two pops to clear it.
     */
    fun pushLaunch(route: LaunchRoute) = _state.update { it.copy(launchPath = it.launchPath + route) }
    /**
     * Popping an empty path returns the same snapshot. currentLaunchRoute then falls back to
     * launchRoot.
     */
    fun popLaunch() = _state.update {
        if (it.launchPath.isEmpty()) it else it.copy(launchPath = it.launchPath.dropLast(1))
    }
    fun popToRootLaunch() = _state.update { it.copy(launchPath = emptyList()) }
    fun resetLaunch(route: LaunchRoute) = _state.update { it.copy(launchRoot = route, launchPath = emptyList()) }

    /**
     * Any pushed full-screen route counts, e.g. Preview with path [PLAYER] gives true.
     */
    override val isFullscreenPlaybackRouteActive: Boolean get() {
        val current = _state.value
        return current.activeFullScreen is FullScreenDestination.Player ||
            current.activeFullScreen is FullScreenDestination.LivePlayer ||
            current.fullScreenPath.isNotEmpty()
    }

    override val isFullScreenPathEmpty: Boolean get() = _state.value.fullScreenPath.isEmpty()

    override val isPreviewDetailActive: Boolean get() = activeFullScreen == FullScreenDestination.Preview

    /**
     * Presenting replaces any open destination and clears its stacked routes.
     */
    fun presentFullScreen(destination: FullScreenDestination) {
        _state.update { it.copy(activeFullScreen = destination, fullScreenPath = emptyList()) }
    }

    override fun presentPreviewDetail() = presentFullScreen(FullScreenDestination.Preview)

    /**
     * From the preview detail, playback is pushed as a route so Preview stays underneath and a pop
     * returns to it. Otherwise the player replaces whatever was shown.
     */
    override fun presentPlayback(isLive: Boolean) {
        if (activeFullScreen == FullScreenDestination.Preview) {
            pushFullScreenRoute(if (isLive) FullScreenRoute.LIVE_PLAYER else FullScreenRoute.PLAYER)
            return
        }
        presentFullScreen(if (isLive) FullScreenDestination.LivePlayer else FullScreenDestination.Player)
    }

    /**
     * Only consecutive repeats are dropped: [PLAYER] plus PLAYER stays [PLAYER], while [PLAYER]
     * plus LIVE_PLAYER becomes [PLAYER, LIVE_PLAYER].
     */
    fun pushFullScreenRoute(route: FullScreenRoute) {
        _state.update {
            if (it.fullScreenPath.lastOrNull() == route) it else it.copy(fullScreenPath = it.fullScreenPath + route)
        }
    }

    override fun popFullScreenRoute() = _state.update {
        if (it.fullScreenPath.isEmpty()) {
            it
        } else {
            it.copy(fullScreenPath = it.fullScreenPath.dropLast(1))
        }
    }

    override fun dismissFullScreen() {
        _state.update { it.copy(activeFullScreen = null, fullScreenPath = emptyList()) }
    }

    override fun setLivePreviewAudioActive(active: Boolean) { isLivePreviewAudioActive = active }

    /**
     * The checks run in order and the first failure wins. A missing account or unfinished
     * onboarding gives LANDING before sync, legal or device checks. With deviceLimit 2, three
     * devices gives DEVICE_LIMIT, but two do not. A null limit skips that check.
     */
    suspend fun launchRedirectRoute(): LaunchRoute {
        val auth = authManager.get()
        val account = auth.account ?: return LaunchRoute.LANDING
        val capacity = account.options.deviceLimit
        if (!preferences.didCompleteOnboarding()) return LaunchRoute.LANDING
        return when {
            !auth.hasSyncedAccount -> LaunchRoute.QR_SYNC
            !account.legal -> LaunchRoute.LEGAL
            capacity != null && account.devices.size > capacity -> LaunchRoute.DEVICE_LIMIT
            else -> LaunchRoute.PLAYLIST_SELECTION
        }
    }

    /**
     * Only PLAYLIST_SELECTION can lead to main. If the quick-open actions report false, the user
     * stays in launch on playlist selection.
     */
    suspend fun routeAfterHandshake() {
        val route = launchRedirectRoute()
        if (route != LaunchRoute.PLAYLIST_SELECTION) { goToLaunch(route); return }

        val manager = playlistManager.get()
        if (!manager.startQuickOpenLoginActions()) {
            goToLaunch(route)
            return
        }

        uiManager.showHoldNotificationIfNeeded()
        goToMain()
    }

    /**
     * The previous tab is read before the update. Reselecting the current tab changes nothing
     * visible and triggers no preview work.
     */
    fun selectTab(tab: AppTab) {
        val previous = _state.value.selectedTab
        _state.update { it.copy(selectedTab = tab) }
        if (previous != tab) { handleTabChange(previous, tab) }
    }

    /**
     * The old tab's previews are stopped before the new tab's preview starts, and the logo is
     * hidden only on SEARCH.
     */
    private fun handleTabChange(oldTab: AppTab, newTab: AppTab) {
        uiManager.setShowLogo(newTab != AppTab.SEARCH)
        val previewPlayer = previewPlayerManager.get()
        stopPreview(oldTab, previewPlayer)
        startPreview(newTab, previewPlayer)
    }

    /**
     * HOME and FAVORITES stop the live preview only when their own preview's streamType equals the
     * LIVE raw value. Other tabs need no cleanup.
     */
    private fun stopPreview(tab: AppTab, previewPlayer: PreviewPlayerManager) {
        when (tab) {
            AppTab.LIVE_TV -> previewPlayer.stopLivePreview()
            AppTab.HOME -> {
                previewPlayer.stopHomePlayer()
                if (previewPlayer.homePreview?.streamType == StreamType.LIVE.rawValue) {
                    previewPlayer.stopLivePreview()
                }
            }
            AppTab.FAVORITES -> {
                if (previewPlayer.favoritePreview?.streamType == StreamType.LIVE.rawValue) {
                    previewPlayer.stopLivePreview()
                }
            }
            else -> Unit
        }
    }

    /**
     * Only LIVE_TV resumes a preview, using the LIVE slot.
     */
    private fun startPreview(tab: AppTab, previewPlayer: PreviewPlayerManager) {
        if (tab == AppTab.LIVE_TV) { previewPlayer.resumeLivePreview(PreviewSlot.LIVE) }
    }

    /**
     * The defaults describe the first snapshot: bootstrap state, HOME tab, LANDING root and no
     * full-screen layer.
     */
    data class State(
        val appState: AppState = AppState.BOOTSTRAP,
        val selectedTab: AppTab = AppTab.HOME,
        val launchRoot: LaunchRoute = LaunchRoute.LANDING,
        val launchPath: List<LaunchRoute> = emptyList(),
        val activeFullScreen: FullScreenDestination? = null,
        val fullScreenPath: List<FullScreenRoute> = emptyList()
    ) {
        /**
         * The top of the pushed path wins, and an empty path shows the root.
         */
        val currentLaunchRoute: LaunchRoute
            get() = launchPath.lastOrNull() ?: launchRoot
    }
}
