/*
 * Tracks how much free playback time a non-premium user has left and stops playback when it runs
 * out. State lives in a single StateFlow. Turning watching on starts a repeating coroutine that
 * calls checkEventIsReady once per interval. Inside an interval it answers true without a network
 * call; otherwise checkFreeLimit settles premium status through whoAmI and asks
 * userOptionsApi.freeLimit for the remaining time. When that reaches zero, handleExpired stops the
 * loop, closes players, unwinds full-screen navigation and may show the paywall.
 */
package com.talvalor.opus.media.player.stores.auth

import com.talvalor.opus.media.player.core.network.ApiError
import com.talvalor.opus.media.player.services.api.UserOptionsApi
import com.talvalor.opus.media.player.stores.playback.LivePreviewPresentation
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.support.NavigationBridge
import com.talvalor.opus.media.player.stores.support.PaywallManager
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class LimitManager @Inject constructor(
    private val userOptionsApi: UserOptionsApi,
    private val authManager: Lazy<AuthManager>,
    private val paywallManager: Lazy<PaywallManager>,
    private val playerManager: Lazy<PlayerManager>,
    private val previewPlayerManager: Lazy<PreviewPlayerManager>,
    private val navigation: NavigationBridge,
) {
    /**
     * The limit, interval and remaining values are in milliseconds; reset refills remaining from
     * staticFreeLimitMs.
     */
    data class State(
        val staticFreeLimitMs: Int = DEFAULT_FREE_LIMIT_MS,
        val staticFreeLimitIntervalMs: Int = DEFAULT_INTERVAL_MS,
        val lastEventMs: Long? = null,
        val remaining: Int = DEFAULT_FREE_LIMIT_MS,
        val isWatching: Boolean = false,
    )

    /**
     * SupervisorJob keeps a failed refresh loop from cancelling the scope, and Main.immediate runs
     * the loop on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    val remaining: Int get() = _state.value.remaining
    val isWatching: Boolean get() = _state.value.isWatching

    /**
     * A non-null job means the refresh loop is running; startRefreshJob checks it so a second call
     * does not start a second loop.
     */
    private var refreshJob: Job? = null

    /** True once the free allowance is used up and the user is known not to be premium. */
    val isExpired: Boolean get() = authManager.get().premiumStatus == false && remaining <= 0
    val canStartPlayback: Boolean get() = !isExpired

    /**
     * Refreshes the user's status via whoAmI when it is still unknown for an authenticated user,
     * then reports whether playback may start.
     */
    suspend fun canStartPlaybackAfterRevenueCatSync(): Boolean {
        // whoAmI is called only for an authenticated user whose status is unknown; otherwise the
        // cached answer is used.
        if (authManager.get().premiumStatus == null && authManager.get().isAuthenticated) {
            authManager.get().whoAmI()
        }
        return canStartPlayback
    }

    fun setStaticLimit(freeLimit: Int, interval: Int) {
        _state.update { it.copy(staticFreeLimitMs = freeLimit, staticFreeLimitIntervalMs = interval) }
    }

    fun setLastEvent(timestampMs: Long?) {
        _state.update { it.copy(lastEventMs = timestampMs) }
    }

    fun setRemaining(value: Int) {
        // Negative values are clamped, so -500 is stored as 0.
        _state.update { it.copy(remaining = max(value, 0)) }
    }

    fun setIsWatching(value: Boolean) {
        if (value) {
            // For a premium user this returns early, so isWatching stays false and no loop starts.
            if (authManager.get().isPremium) return
            _state.update { it.copy(isWatching = true) }
            startRefreshJob()
        } else {
            _state.update { it.copy(isWatching = false) }
            stopRefreshJob()
        }
    }

    suspend fun checkEventIsReady(): Boolean {
        val cur = _state.value
        val last = cur.lastEventMs
        // With a 30000 ms interval and the last event at 100000, a call at 120000 gives 20000 <
        // 30000, so it returns true with no server call.
        if (last != null && System.currentTimeMillis() - last < cur.staticFreeLimitIntervalMs) return true
        val ok = checkFreeLimit()
        if (ok) {
            // The timestamp moves only on success, so a failed check is retried on the next call.
            _state.update { it.copy(lastEventMs = System.currentTimeMillis()) }
        }
        return ok
    }

    suspend fun checkFreeLimit(): Boolean {
        // Make sure we know the user's status before deciding whether to gate on the free limit.
        if (authManager.get().premiumStatus == null) authManager.get().whoAmI()
        if (authManager.get().isPremium) {
            // When this runs from the refresh loop, it cancels that loop's own job, so the loop
            // ends at its next delay.
            setIsWatching(false)
            return true  // Premium: the free-tier gate never applies.
        }
        return try {
            val resp = userOptionsApi.freeLimit()
            if (resp.done) {
                // A null remaining keeps the old value, and the expiry test below then uses that
                // old value.
                resp.remaining?.let { r -> _state.update { it.copy(remaining = r) } }
                if (remaining <= 0) handleExpired()
            }
            resp.done
        } catch (e: ApiError) {
            false
        }
    }

    private fun handleExpired() {
        setIsWatching(false)
        val previewMgr = previewPlayerManager.get()
        // Read both signals up front: the full-screen route matters even if the preview had no
        // fullscreen presentation set, so the paywall still shows.
        val inFullScreen = navigation.isFullscreenPlaybackRouteActive
        val livePreviewFullscreen = previewMgr.livePreviewPresentation == LivePreviewPresentation.FULLSCREEN
        // Both values were read before closing the player, so this teardown cannot change them.
        if (livePreviewFullscreen) previewMgr.demoteLivePreview()
        playerManager.get().closePlayer()
        if (inFullScreen) {
            // Pops one full-screen route if any are stacked; otherwise dismisses full screen
            // entirely.
            if (!navigation.isFullScreenPathEmpty) navigation.popFullScreenRoute() else navigation.dismissFullScreen()
        }
        if (previewMgr.isLivePreviewVisible) navigation.setLivePreviewAudioActive(false)
        // Present the paywall only when playback was shown in full screen.
        if (inFullScreen || livePreviewFullscreen) {
            paywallManager.get().present(source = PaywallManager.Source.LIMIT_EXPIRED)
        }
    }

    private fun startRefreshJob() {
        if (refreshJob != null) return
        refreshJob = scope.launch {
            while (isActive) {
                checkEventIsReady()
                // The interval is read again on every pass, so a setStaticLimit change applies
                // from the next wait.
                delay(_state.value.staticFreeLimitIntervalMs.toLong())
            }
        }
    }

    private fun stopRefreshJob() {
        refreshJob?.cancel()
        refreshJob = null
    }

    fun reset() {
        stopRefreshJob()
        // The static limit and interval are kept, and only the per-session fields are cleared.
        _state.update { it.copy(lastEventMs = null, remaining = it.staticFreeLimitMs, isWatching = false) }
    }

    private companion object {
        /**
         * That is 900000 ms (15 minutes) of free time, checked every 30000 ms.
         */
        const val DEFAULT_FREE_LIMIT_MS = 15 * 60 * 1000
        const val DEFAULT_INTERVAL_MS = 30 * 1000
    }
}
