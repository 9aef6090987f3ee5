/*
 * Runs the startup auth handshake once, keeps the splash up for a minimum time, then picks where
 * to navigate. The first call to bootstrap() launches a coroutine in viewModelScope that calls
 * authManager.handshake(). It pads the elapsed time up to a minimum: 2500 ms on the first launch
 * in the process, 800 ms afterwards, tracked by a companion flag. It routes onward on success or
 * to LANDING on failure, unless the auth state's showForce is set.
 */
package com.talvalor.opus.media.player.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BootstrapViewModel @Inject constructor(
    private val authManager: AuthManager,
    private val coordinator: NavigationCoordinator,
) : ViewModel() {

    private val _started = MutableStateFlow(false)
    val started: StateFlow<Boolean> = _started.asStateFlow()

    fun bootstrap() {
        // The flag is never reset, so repeated calls on the same instance start no second
        // handshake.
        if (_started.value) return
        _started.value = true
        viewModelScope.launch {
            val minDisplay = if (hasLaunchedBefore) REENTRY_DISPLAY_MS else INITIAL_DISPLAY_MS
            val start = System.currentTimeMillis()

            val handshakeSuccess = authManager.handshake()

            val elapsed = System.currentTimeMillis() - start
            // Only the remainder is waited. For example, a first-launch handshake of 900 ms adds
            // 1600 ms, while one of 3000 ms adds nothing.
            if (elapsed < minDisplay) delay(minDisplay - elapsed)

            // This is set after the wait, so only later bootstraps in the same process use the 800
            // ms minimum.
            hasLaunchedBefore = true
            // When showForce is set, no navigation is done here at all.
            if (authManager.state.value.showForce) return@launch

            if (handshakeSuccess) {
                coordinator.routeAfterHandshake()
            } else {
                coordinator.goToLaunch(LaunchRoute.LANDING)
            }
        }
    }

    private companion object {
        const val INITIAL_DISPLAY_MS = 2500L
        const val REENTRY_DISPLAY_MS = 800L
        
        // Shared by all instances for the lifetime of the process
        var hasLaunchedBefore = false 
    }
}
