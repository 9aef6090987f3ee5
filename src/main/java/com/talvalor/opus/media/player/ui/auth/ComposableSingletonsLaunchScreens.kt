package com.talvalor.opus.media.player.ui.auth

import androidx.compose.runtime.Composable
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.playlist.PlaylistsScreen

internal object ComposableSingletonsLaunchScreens
{
    // Composable lambdas are represented as FunctionN objects. Thus they can be
// cached in static property
    internal val launchRouteContent : @Composable (LaunchRoute) -> Unit =
        { route ->
            when (route) {
                // Each LaunchRoute maps to exactly one screen, so a new route needs its own branch
                // here.
                LaunchRoute.LANDING -> WelcomeScreen()
                LaunchRoute.QR_SYNC -> QrSyncScreen()
                LaunchRoute.DEVICE_LIMIT -> DeviceLimitScreen()
                LaunchRoute.LEGAL -> LegalScreen()
                LaunchRoute.PLAYLIST_SELECTION -> PlaylistsScreen()
            }
        }
}
