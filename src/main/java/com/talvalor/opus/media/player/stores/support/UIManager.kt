/*
 * Holds the player's screen state as four read-only state flows: the loading indicator, a
 * transient popup, the long-press modal and the overlay flags. Each flow is backed by a private
 * mutable flow that only this class writes. Callers change state through the setters and observe
 * the exposed flows. Popups hide themselves after a delay through a single job, which each new
 * popup or hidePopup cancels. Network status changes and the open-count tip both go through that
 * same popup path.
 */
package com.talvalor.opus.media.player.stores.support

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.core.network.NetworkMonitor
import com.talvalor.opus.media.player.core.storage.AppPreferences
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.PopupType
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Observable UI state manager.
 */
@Singleton
class UIManager @Inject constructor(
    private val strings: AppStrings,
    private val preferences: AppPreferences,
    networkMonitor: NetworkMonitor,
) {
    data class LoadingState(
        val visible: Boolean = false,
        val showBar: Boolean = false,
        val progress: Double = 0.0,
        val enableClose: Boolean = false,
    )

    data class PopupState(
        val visible: Boolean = false,
        val text: String = "",
        val type: PopupType = PopupType.INFO,
    )

    data class HoldModalState(
        val visible: Boolean = false,
        val item: Channel? = null,
    )

    data class OverlayFlags(
        val showPlaylistTip: Boolean = false,
        val showNoPlaylist: Boolean = false,
        val showNeedAccountPopup: Boolean = false,
        val showLogo: Boolean = true,
    )

    /**
     * The scope runs on the main dispatcher with a SupervisorJob, so a failing child such as a
     * popup timer does not cancel the network collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _loading = MutableStateFlow(LoadingState())
    val loading = _loading.asStateFlow()

    private val _popup = MutableStateFlow(PopupState())
    val popup = _popup.asStateFlow()

    private val _holdModal = MutableStateFlow(HoldModalState())
    val holdModal = _holdModal.asStateFlow()

    private val _overlays = MutableStateFlow(OverlayFlags())
    val overlays = _overlays.asStateFlow()

    /**
     * This holds the timer of the most recent popup only. Replacing it stops an earlier timer from
     * hiding a newer popup.
     */
    private var popupJob: Job? = null

    init {
        // Listen to network changes and display popup
        scope.launch {
            // Every connectivity change, in either direction, replaces any current popup with a
            // notification.
            networkMonitor.statusChanges.collect { isConnected ->
                val text = if (isConnected) strings.get(R.string.connection_restored) else strings.get(R.string.no_internet_connection)
                showPopup(text, PopupType.NOTIFICATION)
            }
        }
    }

    fun setHoldModal(item: Channel?) {
        // A null item closes the modal, and any non-null item opens it holding that channel.
        _holdModal.value = HoldModalState(visible = item != null, item = item)
    }

    fun closeHoldModal() {
        _holdModal.value = HoldModalState()
    }

    fun setLoading(
        visible: Boolean,
        showBar: Boolean = false,
        progress: Double = 0.0,
        enableClose: Boolean = false,
    ) {
        _loading.value = LoadingState(
            visible = visible,
            showBar = showBar,
            progress = if (visible) progress else 0.0,
            enableClose = enableClose,
        )
    }

    fun setLoadingProgress(value: Double) {
        // The value is clamped to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0. Other fields are
        // kept, so this never makes the loader visible.
        _loading.update { it.copy(progress = value.coerceIn(0.0, 1.0)) }
    }

    fun setShowLogo(visible: Boolean) {
        _overlays.update { it.copy(showLogo = visible) }
    }

    fun setShowPlaylistTip(visible: Boolean) {
        _overlays.update { it.copy(showPlaylistTip = visible) }
    }

    fun setShowNoPlaylist(visible: Boolean) {
        _overlays.update { it.copy(showNoPlaylist = visible) }
    }

    fun setShowNeedAccountPopup(visible: Boolean) {
        _overlays.update { it.copy(showNeedAccountPopup = visible) }
    }

    /**
     * Display transient popup. Default duration 4s.
     */
    fun showPopup(text: String, type: PopupType = PopupType.INFO, duration: Duration = DEFAULT_POPUP_DURATION) {
        // Cancelling first means a popup shown 3s into a 4s popup stays for its own full duration
        // instead of being hidden 1s later.
        popupJob?.cancel()
        _popup.value = PopupState(visible = true, text = text, type = type)
        popupJob = scope.launch {
            delay(duration)
            // Only visibility changes, so the text and type remain in the state after hiding.
            _popup.update { it.copy(visible = false) }
        }
    }

    fun hidePopup() {
        // Cancelling stops a pending timer from acting later, and hiding an already hidden popup
        // leaves the state unchanged.
        popupJob?.cancel()
        _popup.update { it.copy(visible = false) }
    }

    /**
     * Show hold tip on every second app open while the open count is below HOLD_TIP_MAX_OPEN_COUNT.
     */
    suspend fun showHoldNotificationIfNeeded() {
        val openCount = preferences.openCount()

        // With a limit of 20, the tip shows when the stored count is 0, 2, 4 and so on up to 18.
        // That is ten times: the first open and every second open after it. From 20 on, it never
        // shows.
        if (openCount < HOLD_TIP_MAX_OPEN_COUNT && openCount % 2 == 0) {
            // Show popup with an instructive tip
            showPopup(
                strings.get(R.string.press_and_hold_to_see_the_options),
                type = PopupType.NOTIFICATION,
            )
        }

        /*
         * Increment counter AFTER checking.
         */
        preferences.setOpenCount(openCount + 1)
    }

    private companion object {
        val DEFAULT_POPUP_DURATION = 4.seconds
        /**
         * This is the exclusive upper bound on the stored open count for showing the hold tip.
         */
        const val HOLD_TIP_MAX_OPEN_COUNT = 20
    }

}
