/*
 * Backs the device-limit screen with two ways out: wait until a device slot frees up, or log out.
 * pollDeviceLimit() runs in the caller's coroutine and checks availability every 5 seconds. It
 * navigates once a slot is available and otherwise loops until that coroutine is cancelled.
 * logout() runs in viewModelScope, and isLoggingOut both blocks duplicate requests and exposes
 * progress to observers.
 */
package com.talvalor.opus.media.player.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import javax.inject.Inject
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DeviceLimitViewModel @Inject constructor(
    private val authManager: AuthManager,
    private val coordinator: NavigationCoordinator,
) : ViewModel() {

    private val _isLoggingOut = MutableStateFlow(false)
    val isLoggingOut: StateFlow<Boolean> = _isLoggingOut.asStateFlow()

    suspend fun pollDeviceLimit() {
        while (currentCoroutineContext().isActive) {
            // The delay comes before the check, so the first availability check happens 5 seconds
            // after polling starts, not immediately.
            delay(POLL_INTERVAL_MS)
            if (!currentCoroutineContext().isActive) return
            if (authManager.isDeviceLimitAvailable()) {
                coordinator.routeAfterHandshake()
                // Returning after routing stops polling, so navigation happens at most once per
                // call.
                return
            }
        }
    }

    fun logout() {
        if (_isLoggingOut.value) return
        _isLoggingOut.value = true
        viewModelScope.launch {
            try {
                // Navigation to QR_SYNC happens only when logout reports true; otherwise the user
                // stays on this screen.
                if (authManager.logout()) {
                    coordinator.goToLaunch(LaunchRoute.QR_SYNC)
                }
            } finally {
                // This runs even if logout throws or the coroutine is cancelled, so the flag never
                // stays stuck and a retry is allowed.
                _isLoggingOut.value = false
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 5_000L
    }
}
