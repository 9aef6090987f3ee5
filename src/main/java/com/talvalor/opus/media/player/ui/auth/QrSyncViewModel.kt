package com.talvalor.opus.media.player.ui.auth

import androidx.lifecycle.ViewModel
import com.talvalor.opus.media.player.core.AppDevice
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.auth.TvPairingCode
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class QrSyncViewModel @Inject constructor(
    private val authManager: AuthManager,
    private val coordinator: NavigationCoordinator,
    private val uiManager: UIManager,
    val device: AppDevice
) : ViewModel() {

    private val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCode: StateFlow<String?> = _pairingCode.asStateFlow()

    private var isCompletingSync = false

    private companion object {
        const val POLL_INTERVAL_MS = 5000L
    }

    /**
     * Starts QR pairing. If an account is already synced, it goes straight to
     * routing; otherwise it keeps the pairing code fresh while polling for the
     * phone to finish the sync.
     */
    suspend fun run() {
        // Resets state so that calling run() again starts a fresh pairing.
        isCompletingSync = false
        _pairingCode.value = null

        if (authManager.hasSyncedAccount) {
            coordinator.routeAfterHandshake()
            return
        }
        coroutineScope {
            val refreshJob = launch { refreshPairingCode() }
            pollQRCodeLogin()
            // coroutineScope waits for every child, and the refresh loop never ends by itself, so
            // without this cancel run() would never return after sync completes.
            refreshJob.cancel()
        }
    }

    fun startAdvertising() {

    }

    fun stopAdvertising() {
    }

    /**
     * Keeps the displayed pairing code fresh, waiting the delay that
     * [TvPairingCode] computes for each response before fetching again.
     */
    private suspend fun refreshPairingCode() {
        while (coroutineContext.isActive) {
            val code = authManager.tvCode()
            _pairingCode.value = TvPairingCode.display(code)
            delay(TvPairingCode.nextFetchDelayMs(code))
        }
    }

    private suspend fun pollQRCodeLogin() {
        var completed = false
        while (coroutineContext.isActive && !completed) {
            // The wait comes first, so the first check happens one interval (5 s) after polling
            // starts.
            delay(POLL_INTERVAL_MS)
            if (!coroutineContext.isActive) break
            if (isCompletingSync) continue
            completed = tryCompleteSync()
        }
    }

    /**
     * Asks the backend via `handshakeTV(deviceId)` whether the phone has finished
     * pairing this device. Once it reports done with a master id, the account is
     * pulled in with `handshake(masterId)` and routing continues. Returns true
     * when the sync has completed.
     */
    private suspend fun tryCompleteSync(): Boolean {
        val response = authManager.handshakeTV(device.id)
        val masterId = response?.masterId
        // Polling continues until the backend reports done and supplies a non-empty master id.
        if (response?.done != true || masterId.isNullOrEmpty()) return false
        isCompletingSync = true
        uiManager.setLoading(true)
        val success = authManager.handshake(masterId)
        uiManager.setLoading(false)

        // A forced state from the handshake counts as completion even without a synced account.
        val isCompleted = authManager.hasSyncedAccount || authManager.state.value.showForce

        if (!success || !isCompleted) {
            // The flag is cleared on failure so the next poll tries the handshake again.
            isCompletingSync = false
            return false
        }

        stopAdvertising()
        // In the forced state, routing is not done here.
        if (authManager.state.value.showForce) {
            return true
        }
        coordinator.routeAfterHandshake()
        return true
    }
}
