package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.support.PaywallManager
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.localContainer
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import com.talvalor.opus.media.player.ui.player.MiniChrome
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel
import java.awt.Window

@Composable
fun BoxScope.LoadingOverlay() {
  val container = localContainer.current
  val loading by container.uiManager.loading.collectAsState()
  // When hidden, no scrim is drawn, so the content below stays reachable.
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

private fun MutableState<PhoneApp>.mainShellPhoneApp(): PhoneApp = value

private fun MutableState<PhoneApp>.setMainShellPhoneApp(app: PhoneApp) { value = app }

private fun MutableState<Boolean>.mainShellShowPlaylist(): Boolean = value

private fun MutableState<Boolean>.setMainShellShowPlaylist(value: Boolean) { this.value = value }

private fun DisposableEffectScope.disposeMainShellEffect(): DisposableEffectResult = onDispose {
  mainShellOnDispose()
}

private fun AppContainer.mainShellSelectTab(
  showCurrentPlaylist: MutableState<Boolean>, nav: State<NavigationCoordinator.State>, tab: AppTab,
) {
  // Any tab switch closes the playlist before the route changes.
  showCurrentPlaylist.setMainShellShowPlaylist(false)
  // While the mini player is active, every tab except live TV keeps the player route in front.
  if (MiniPlayer.active && tab != AppTab.LIVE_TV) {
    // Runs only when another destination is in front or something is stacked over the player; when
    // the bare player route is already showing, nothing is presented again.
    if (nav.mainShellNav().activeFullScreen != FullScreenDestination.Player || nav.mainShellNav().fullScreenPath.isNotEmpty()) {
      coordinator.presentFullScreen(FullScreenDestination.Player)
    }
  } else {
    coordinator.dismissFullScreen()
  }
  // The tab is selected after the fullscreen route is settled.
  coordinator.selectTab(tab)
}

private fun AppContainer.mainShellOpenPlaylist(
  nav: State<NavigationCoordinator.State>, showCurrentPlaylist: MutableState<Boolean>,
) {
  // While the mini player is active, the playlist opens over the player route.
  if (MiniPlayer.active) {
    // Same check as on tab selection, so opening the playlist never re-presents a player route
    // that is already showing by itself.
    if (nav.mainShellNav().activeFullScreen != FullScreenDestination.Player || nav.mainShellNav().fullScreenPath.isNotEmpty()) {
      coordinator.presentFullScreen(FullScreenDestination.Player)
    }
  } else {
    coordinator.dismissFullScreen()
  }
  // The playlist flag is set last, after the route it opens over is in place.
  showCurrentPlaylist.setMainShellShowPlaylist(true)
}

private fun MutableState<PhoneApp>.mainShellSelectTab(tab: PhoneApp) { setMainShellPhoneApp(tab) }

private fun AppContainer.onDemandHostViewModel(): OnDemandPlayerViewModel = newOnDemandPlayer()

private fun State<UIManager.PopupState>.onDemandHostPopup(): UIManager.PopupState = value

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
      // In the mini player a double click only leaves it, so one gesture never also toggles
      // fullscreen.
      MiniPlayer.active = false
    } else {
      toggleFullscreen()
    }
  }
  // The handlers set above stay in place until this effect is disposed.
  return onDispose {
    viewModel.onDemandHostOnDispose(events, owner, coordinator)
  }
}

@Composable
private fun OnDemandHostContent(viewModel: OnDemandPlayerViewModel) {
  MiniChrome(viewModel)
}
