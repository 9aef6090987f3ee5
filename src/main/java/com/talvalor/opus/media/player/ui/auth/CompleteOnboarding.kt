/*
 * Records onboarding as completed in preferences, then navigates to launch using the coordinator's
 * redirect route.
 */
package com.talvalor.opus.media.player.ui.auth

import com.talvalor.opus.media.player.AppContainer

suspend fun completeOnboarding(container: AppContainer) {
    container.preferences.setDidCompleteOnboarding(true)
    container.coordinator.goToLaunch(container.coordinator.launchRedirectRoute())
}
