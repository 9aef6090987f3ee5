package com.talvalor.opus.media.player.stores.auth

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppDevice
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.core.network.ApiError
import com.talvalor.opus.media.player.core.network.UnauthorizedSignal
import com.talvalor.opus.media.player.core.storage.AppPreferences
import com.talvalor.opus.media.player.core.storage.TokenStore
import com.talvalor.opus.media.player.models.Account
import com.talvalor.opus.media.player.models.AudioOptions
import com.talvalor.opus.media.player.models.ForceUpdate
import com.talvalor.opus.media.player.models.HandshakeResponse
import com.talvalor.opus.media.player.models.HandshakeTVResponse
import com.talvalor.opus.media.player.models.LanguageOption
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.models.SubtitleOptions
import com.talvalor.opus.media.player.models.SubtitleSize
import com.talvalor.opus.media.player.models.SubtitleSizeOption
import com.talvalor.opus.media.player.models.TvCodeResponse
import com.talvalor.opus.media.player.models.isPaired
import com.talvalor.opus.media.player.services.api.AuthApi
import com.talvalor.opus.media.player.services.api.UserOptionsApi
import com.talvalor.opus.media.player.stores.content.CategoryManager
import com.talvalor.opus.media.player.stores.content.FavoriteManager
import com.talvalor.opus.media.player.stores.content.HomeManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.content.SearchManager
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.ZapManager
import com.talvalor.opus.media.player.stores.support.NavigationBridge
import com.talvalor.opus.media.player.stores.support.PaywallManager
import com.talvalor.opus.media.player.stores.support.UIManager
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Manages authentication, account state, and the bridge to dependent stores.
 *
 * Owns the published `account` and `isAuthenticated`, performs handshake /
 * logout / legal / account refresh, reacts to unauthorized signals, and wires
 * side effects (applying the account's playlists, home order, remaining free
 * views; resetting every store on logout).
 *
 * State is held in a [StateFlow]; callers wanting reactive updates should
 * collect [state].
 *
 * Dependent manager stores are injected via `Lazy`.
 */
@Singleton
class AuthManager @Inject constructor(
    private val authApi: AuthApi,
    private val userOptionsApi: UserOptionsApi,
    private val device: AppDevice,
    private val strings: AppStrings,
    private val preferences: AppPreferences,
    private val tokenStore: TokenStore,
    private val unauthorizedSignal: UnauthorizedSignal,
    private val navigation: NavigationBridge,
    private val uiManager: UIManager,
    private val paywallManager: Lazy<PaywallManager>,
    private val limitManager: Lazy<LimitManager>,
    private val playlistManager: Lazy<PlaylistManager>,
    private val homeManager: Lazy<HomeManager>,
    private val categoryManager: Lazy<CategoryManager>,
    private val favoriteManager: Lazy<FavoriteManager>,
    private val searchManager: Lazy<SearchManager>,
    private val previewManager: Lazy<PreviewManager>,
    private val previewPlayerManager: Lazy<PreviewPlayerManager>,
    private val playerManager: Lazy<PlayerManager>,
    private val zapManager: Lazy<ZapManager>,
) {

    /** Observable auth state. */
    data class State(
        val account: Account? = null,
        val isAuthenticated: Boolean = false,
        val showForce: Boolean = false,
        val forceUpdate: ForceUpdate? = null,
        val masterId: String? = null,
        val subtitleSizes: List<SubtitleSize> = emptyList(),
        val subtitleLanguages: List<LanguageOption> = emptyList(),
    )

    /**
     * SupervisorJob keeps one failing child (say, a preferences write) from cancelling the others,
     * including the unauthorized-signal collector. Main.immediate runs launched work on the main
     * thread without re-dispatching when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Convenience accessors for the current state. */
    val account: Account? get() = _state.value.account
    val isAuthenticated: Boolean get() = _state.value.isAuthenticated
    val masterId: String? get() = _state.value.masterId

    /** Subtitle size chosen in the account options, falling back to medium. */
    val selectedSubtitleSizeOption: SubtitleSizeOption
        get() {
            // A missing size key falls back to "medium", and an unrecognised key falls back to
            // MEDIUM below.
            val raw = account?.options?.subtitle?.size ?: "medium"
            return SubtitleSizeOption.fromKey(raw) ?: SubtitleSizeOption.MEDIUM
        }

    /** Premium flag of the account; null when there is no account. */
    val premiumStatus: Boolean? get() = account?.access?.isPremium

    /** True only when the account is explicitly premium. */
    val isPremium: Boolean get() = premiumStatus == true

    /** Whether this device is paired with the account. */
    val hasSyncedAccount: Boolean get() = account.isPaired(device.id)

    init {
        // Restore the persisted master id.
        scope.launch {
            // Runs asynchronously. update may re-run this lambda if the state changes
            // concurrently, so the persisted value is read again on each retry.
            _state.update { it.copy(masterId = preferences.masterId()) }
        }

        // React to unauthorized signals emitted by the network client.
        scope.launch {
            // This collect never completes while the scope lives, so every signal is handled on
            // the main dispatcher for the life of the singleton.
            unauthorizedSignal.events.collect { handleUnauthorized() }
        }
    }

    // region - Auth network methods

    /**
     * Performs the device handshake, applies the account / force-update /
     * sizes / limit on success, and returns the `done` flag. A network failure
     * shows the generic info popup.
     */
    suspend fun handshake(masterId: String? = null): Boolean {
        // An explicit masterId wins over the persisted one. When both are absent, null is sent.
        val resolvedMaster = masterId ?: storedMasterId()
        val response: HandshakeResponse = try {
            authApi.handshake(
                device.id,
                device.platform,
                device.model,
                device.name,
                device.region,
                resolvedMaster,
                device.language,
                device.platformVersion,
                device.appVersion,
            )
        } catch (_: ApiError) {
            // Network failure leaves the published state untouched.
            uiManager.showPopup(strings.get(R.string.handshake_failed), PopupType.INFO)
            return false
        }

        // Server-side deletion: drop everything and inform the user.
        if (response.deleted == true) {
            resetAuthState()
            uiManager.showPopup(strings.get(R.string.device_removed), PopupType.INFO)
            return false
        }

        // The response is applied whether or not done is true. Only the return value reflects
        // done.
        applyHandshakeResponse(response)
        return response.done
    }

    /** Returns the TV handshake response on success, null on failure. */
    suspend fun handshakeTV(udid: String = device.id): HandshakeTVResponse? =
        try {
            authApi.handshakeTV(udid)
        } catch (_: ApiError) {
            null
        }

    /** Returns the pairing code response on success, null on failure. */
    suspend fun tvCode(): TvCodeResponse? =
        try {
            authApi.tvCode()
        } catch (_: ApiError) {
            null
        }

    /**
     * On success resets every store and shows the success popup; on failure
     * shows the info popup and leaves state untouched.
     */
    suspend fun logout(): Boolean {
        return try {
            authApi.logout()
            resetAuthState()
            uiManager.showPopup(strings.get(R.string.logged_out), PopupType.SUCCESS)
            true
        } catch (_: ApiError) {
            uiManager.showPopup(strings.get(R.string.logout_failed), PopupType.INFO)
            false
        }
    }

    /**
     * Accepts the legal terms and, when `done`, flips `account.legal = true`
     * in the published state.
     */
    suspend fun legalRequest(): Boolean {
        return try {
            val response = userOptionsApi.acceptLegal()
            // With no account in state, copy yields null and the account stays null.
            if (response.done) {
                _state.update { current ->
                    val updated = current.account?.copy(legal = true)
                    current.copy(account = updated)
                }
            }
            response.done
        } catch (_: ApiError) {
            false
        }
    }

    /** Applies the server account on success. */
    suspend fun whoAmI(): Boolean {
        return try {
            val response = userOptionsApi.whoAmI()
            // The account is applied even when done is false.
            setAccount(response.account)
            response.done
        } catch (_: ApiError) {
            false
        }
    }

    /**
     * Calls `whoAmI` and shows an info popup when the request did not
     * complete.
     */
    suspend fun refreshAccount(): Boolean {
        val done = whoAmI()
        if (!done) {
            uiManager.showPopup(strings.get(R.string.account_refresh_failed), PopupType.INFO)
        }
        return done
    }

    /**
     * True only when `whoAmI` returns a working response and device usage is
     * within `account.options.deviceLimit`; in that case the account is applied.
     */
    suspend fun isDeviceLimitAvailable(): Boolean {
        return try {
            val response = userOptionsApi.whoAmI()
            val account = response.account
            // A null deviceLimit means no cap. The check is strict: with limit 3, three devices
            // pass and four fail.
            val limit = account.options.deviceLimit
            // A response that is not done never applies the account, even when it is within the
            // limit.
            if (!response.done) {
                false
            } else if (limit != null && account.devices.size > limit) {
                false
            } else {
                setAccount(account)
                true
            }
        } catch (_: ApiError) {
            false
        }
    }

    // endregion

    // region - Unauthorized handling

    /**
     * Resets state, returns to bootstrap, and shows the notification popup,
     * unless already signed out.
     */
    fun handleUnauthorized() {
        // Ignore signals that arrive while we are already signed out.
        if (account == null && !isAuthenticated) return
        // Reset runs before navigation so the bootstrap screen sees a signed-out state.
        resetAuthState()
        navigation.resetToBootstrap()
        uiManager.showPopup(strings.get(R.string.session_expired), PopupType.NOTIFICATION)
    }

    // endregion

    // region - Account persistence helpers

    /**
     * Transforms a working copy of the current subtitle options with
     * [transform], sends it to the server, and on success applies the returned
     * account.
     */
    suspend fun editSubtitleOptions(transform: (SubtitleOptions) -> SubtitleOptions): Boolean {
        return try {
            // Without stored options, transform starts from defaults. The published state changes
            // only after the server returns an account.
            val options = account?.options?.subtitle ?: SubtitleOptions()
            val edited = transform(options)
            val response = userOptionsApi.editSubtitle(edited)
            val updated = response.account
            // Both done and a non-null account are required. Otherwise local options stay as they
            // were.
            if (response.done && updated != null) {
                setAccount(updated)
                true
            } else {
                false
            }
        } catch (_: ApiError) {
            false
        }
    }

    /** Same shape as [editSubtitleOptions] for audio. */
    suspend fun editAudioOptions(transform: (AudioOptions) -> AudioOptions): Boolean {
        return try {
            val options = account?.options?.audio ?: AudioOptions()
            val edited = transform(options)
            val response = userOptionsApi.editAudio(edited)
            val updated = response.account
            if (response.done && updated != null) {
                setAccount(updated)
                true
            } else {
                false
            }
        } catch (_: ApiError) {
            false
        }
    }

    /**
     * Applies a server account to the published state and mirrors it into the
     * dependent stores (playlists, home order, remaining).
     */
    fun setAccount(account: Account) {
        // Setting an account is the only path shown that sets isAuthenticated to true. masterId
        // always mirrors the account.
        _state.update {
            it.copy(
                account = account,
                isAuthenticated = true,
                masterId = account.masterId,
            )
        }
        // Persisting is asynchronous. The in-memory masterId is already updated by the time this
        // runs.
        scope.launch { preferences.setMasterId(account.masterId) }

        playlistManager.get().updatePlaylists(account.playlists)
        // A null home order falls back to the default order.
        val order = account.options.home ?: HomeManager.defaultOrder
        homeManager.get().setOrder(order)
        // Remaining is pushed only when freeLimit and remaining are both present. Otherwise the
        // limit store keeps its previous value.
        account.options.freeLimit?.remaining?.let { limitManager.get().setRemaining(it) }
    }

    // endregion

    // region - Handshake helpers

    private suspend fun storedMasterId(): String? = preferences.masterId()

    /**
     * Merges a successful handshake response into the state (sizes,
     * languages, force flag), updates the static limit store and applies the
     * account.
     */
    private fun applyHandshakeResponse(response: HandshakeResponse) {
        // Missing size or language lists keep the previous ones. force is replaced outright, so a
        // null force clears showForce.
        _state.update { current ->
            current.copy(
                showForce = shouldForceUpdate(response.force),
                forceUpdate = response.force,
                subtitleSizes = response.subtitleSizes ?: current.subtitleSizes,
                subtitleLanguages = response.subtitleLanguages ?: current.subtitleLanguages,
            )
        }
        // The static limit is set before setAccount, so the account's remaining value is applied
        // after it.
        response.limit?.let { limit ->
            limitManager.get().setStaticLimit(
                limit.freeLimit,
                limit.freeLimitInterval,
            )
        }
        // A handshake without an account leaves account and isAuthenticated as they were.
        response.account?.let { setAccount(it) }
    }

    /** Whether `force.windows` exceeds the device version. */
    private fun shouldForceUpdate(force: ForceUpdate?): Boolean {
        // Without a windows version, an update is never forced.
        val windows = force?.windows ?: return false
        return compareVersions(windows, device.appVersion) > 0
    }

    /**
     * Compares two dot-separated versions numerically and component-wise;
     * missing or non-numeric components are treated as zero. Returns
     * negative/zero/positive like an integer comparator.
     */
    private fun compareVersions(version1: String, version2: String): Int {
        // Example: "1.10" vs "1.9" gives [1,10] vs [1,9], which is positive. "2.0" equals "2".
        // "1.2b" reads as [1,0].
        val v1Components = version1.split('.').map { it.toIntOrNull() ?: 0 }
        val v2Components = version2.split('.').map { it.toIntOrNull() ?: 0 }
        val maxLength = maxOf(v1Components.size, v2Components.size)
        for (i in 0 until maxLength) {
            val a = v1Components.getOrNull(i) ?: 0
            val b = v2Components.getOrNull(i) ?: 0
            // The first differing component decides. Its difference is returned as the sign.
            if (a != b) return a - b
        }
        return 0
    }

    // endregion

    // region - Reset

    /**
     * Clears the account + auth flags and the master id, deletes the persisted
     * token, dismisses the paywall, and resets every dependent store.
     */
    private fun resetAuthState() {
        // subtitleSizes and subtitleLanguages are kept across a reset. Only account-related fields
        // are cleared.
        _state.update {
            it.copy(
                account = null,
                isAuthenticated = false,
                showForce = false,
                forceUpdate = null,
                masterId = null,
            )
        }
        // The null masterId is persisted asynchronously, while the token is deleted synchronously
        // below.
        scope.launch { preferences.setMasterId(null) }
        tokenStore.deleteToken()

        // Each Lazy.get() creates the store if it has not been created yet, so a reset may
        // instantiate stores that were never used.
        paywallManager.get().dismiss()

        playlistManager.get().reset()
        homeManager.get().reset()
        categoryManager.get().reset()
        favoriteManager.get().reset()
        searchManager.get().resetSearchStore()
        previewManager.get().resetStore()
        previewPlayerManager.get().reset()
        playerManager.get().resetPlayer()
        limitManager.get().reset()
        zapManager.get().reset()
    }

    // endregion
}
