/*
 * Holds the shared playlist state and runs the flow that opens a playlist. Selection and category
 * lists live in one StateFlow. The Xtream user-info cache sits beside it, keyed by the selected
 * playlist. Opening a playlist runs as one async task in this manager's own scope: fetch a fresh
 * copy, stop if it is locked, parse and push categories when an update is needed, then load all
 * home data in parallel and hand it to the other managers. Each run carries a UUID, so a
 * superseded run cannot reset the loading UI or the active flag of a newer run.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppDevice
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.EditPlaylistResponse
import com.talvalor.opus.media.player.models.Playlist
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.XtreamUserInfo
import com.talvalor.opus.media.player.services.api.ContentApi
import com.talvalor.opus.media.player.services.api.ContinueWatchingApi
import com.talvalor.opus.media.player.services.api.EditPlaylistParams
import com.talvalor.opus.media.player.services.api.FavoritesApi
import com.talvalor.opus.media.player.services.api.PlaylistApi
import com.talvalor.opus.media.player.services.api.RecentlyWatchedApi
import com.talvalor.opus.media.player.services.parsers.ParsedPlaylist
import com.talvalor.opus.media.player.services.parsers.PlaylistParserFactory
import com.talvalor.opus.media.player.services.parsers.XtreamParser
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.support.UIManager
import dagger.Lazy
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * Single shared instance. The dependencies wrapped in Lazy are resolved with get() only at the
 * point of use, so those managers are not built when this one is constructed.
 */
@Singleton
class PlaylistManager @Inject constructor(
    private val playlistApi: PlaylistApi,
	internal val contentApi: ContentApi,
	internal val continueWatchingApi: ContinueWatchingApi,
	internal val recentlyWatchedApi: RecentlyWatchedApi,
	internal val favoritesApi: FavoritesApi,
    private val parserFactory: PlaylistParserFactory,
    private val authManager: Lazy<AuthManager>,
    private val categoryManager: CategoryManager,
    private val homeManager: Lazy<HomeManager>,
    private val favoriteManager: Lazy<FavoriteManager>,
    private val previewManager: Lazy<PreviewManager>,
    private val playerManager: PlayerManager,
    private val uiManager: UIManager,
    internal val device: AppDevice,
    private val strings: AppStrings
) {
	/**
	 * Fractions of the loading bar. syncPlaylistIfNeeded sets them in rising order: 0.05 at the
	 * start, 0.3, 0.5 and 0.7 before the live, VOD and series pushes, and 0.8 once all three have
	 * succeeded.
	 */
	private companion object {
		const val INITIAL_PROGRESS = 0.05
		const val PROGRESS_LIVE_PUSHED = 0.3
		const val PROGRESS_VOD_PUSHED = 0.5
		const val PROGRESS_SERIES_PUSHED = 0.7
		const val PROGRESS_SYNCED = 0.8
	}

	/**
	 * The SupervisorJob keeps one failed open task from cancelling the scope, so later tasks can
	 * still start; the tasks start on the main dispatcher.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

	/**
	 * Immutable snapshot; selectedPlaylistId is kept so that updatePlaylists can find the
	 * selection again by ID in a new list.
	 */
	data class State(
		val selectedPlaylist: Playlist? = null,
		val selectedPlaylistId: String? = null,
		val focusedPlaylist: Playlist? = null,
		val playlists: List<Playlist> = emptyList(),
		val liveCategories: List<Category> = emptyList(),
		val vodCategories: List<Category> = emptyList(),
		val seriesCategories: List<Category> = emptyList(),
		val isLoginActionActive: Boolean = false
	)

	private val _state = MutableStateFlow(State())

	val state: StateFlow<State> = _state.asStateFlow()

    val selectedPlaylist: Playlist?
        get() = _state.value.selectedPlaylist

    val selectedPlaylistId: String?
        get() = _state.value.selectedPlaylistId

    val playlists: List<Playlist>
        get() = _state.value.playlists

    val isLoginActionActive: Boolean
        get() = _state.value.isLoginActionActive

    /**
     * Passed to both parser types to build a localized season label from a season number string.
     */
    val seasonName: (String) -> String = { num -> strings.get(R.string.season_2, num) }

    /**
     * The cached value is only valid while xtreamUserInfoCacheKey equals the key derived from the
     * current selection.
     */
    private var xtreamUserInfoStorage: XtreamUserInfo? = null
    private var xtreamUserInfoCacheKey: String? = null

	val xtreamUserInfo: XtreamUserInfo?
		get() {
			// Example: the info was cached under "p1|u1" and the selection's rawURL is then edited
			// to u2, giving the key "p1|u2"; the keys differ, so null is returned, although the
			// storage was not cleared.
			val cacheKey = xtreamUserInfoCacheKey(selectedPlaylist) ?: return null
			return if (cacheKey == xtreamUserInfoCacheKey) xtreamUserInfoStorage else null
		}

    /**
     * The task and its UUID identify the newest open run; hasAttemptedQuickOpen limits quick-open
     * to one attempt until reset().
     */
    private var activeLoginTask: Deferred<PlaylistOpenResult>? = null
    private var activeLoginOperationID: UUID? = null
    private var hasAttemptedQuickOpen = false


    /**
     * Keeps the previous selection if its ID is still in the new list, otherwise falls back to the
     * first item. Example: with "b" selected, [a, b] keeps b, [a, c] selects a, and an empty list
     * selects nothing.
     */
    fun updatePlaylists(items: List<Playlist>) {
        val previousCacheKey = xtreamUserInfoCacheKey(selectedPlaylist)
        _state.update { current ->
            val selected =
                current.selectedPlaylistId?.let { id ->
                    items.find { it.playlistId == id } ?: items.firstOrNull()
                } ?: items.firstOrNull()
            current.copy(
                playlists = items,
                selectedPlaylist = selected,
                selectedPlaylistId = selected?.playlistId
            )
        }
        // The cached user info is dropped whenever the new selection yields a different cache key,
        // including when there is no longer any Xtream selection.
        if (xtreamUserInfoCacheKey(selectedPlaylist) != previousCacheKey) {
            clearXtreamUserInfo()
        }
    }

    /**
     * The detail cache is invalidated only on an ID change; replacing the same playlist with an
     * edited copy does not invalidate it, so callers do that themselves.
     */
    fun setSelectedPlaylist(playlist: Playlist?) {
        val previousID = selectedPlaylistId
        val previousCacheKey = xtreamUserInfoCacheKey(selectedPlaylist)
        _state.update { it.copy(selectedPlaylist = playlist, selectedPlaylistId = playlist?.playlistId) }
        if (xtreamUserInfoCacheKey(playlist) != previousCacheKey) {
            clearXtreamUserInfo()
        }
        if (playlist?.playlistId != previousID) previewManager.get().invalidateDetailCache()
    }

    fun setFocusedPlaylist(playlist: Playlist?) {
        _state.update { it.copy(focusedPlaylist = playlist) }
    }

    fun loadPlaylistsFromAccount(): List<Playlist> {
        // With no account this yields an empty list, which also clears the selection through
        // updatePlaylists.
        val items = authManager.get().account?.playlists ?: emptyList()
        updatePlaylists(items)
        return items
    }

    /** Updates a playlist through the structured request object. */
    suspend fun editPlaylist(params: EditPlaylistParams): Boolean {
        // Any exception or a null response becomes the failure popup plus false.
        // CancellationException is rethrown so that cancelling the caller still stops it.
        val response =
            try {
                playlistApi.editPlaylist(params)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
                ?: return failPlaylistUpdate()
        return handleEditPlaylistResponse(response)
    }

    /** Convenience overload that builds the request object from individual fields. */
    suspend fun editPlaylist(
        playlistId: String,
        name: String? = null,
        rawURL: String? = null,
        epgURL: String? = null,
        fetchEPG: Boolean? = null,
        playlistUpdateFrequency: Long? = null,
        buffer: Int? = null,
        quickOpen: Boolean? = null,
    ): Boolean {
        // Every argument is forwarded unchanged into EditPlaylistParams, nulls included.
        return editPlaylist(
            EditPlaylistParams(
                playlistId = playlistId,
                name = name,
                rawURL = rawURL,
                epgURL = epgURL,
                fetchEPG = fetchEPG,
                playlistUpdateFrequency = playlistUpdateFrequency,
                buffer = buffer,
                quickOpen = quickOpen
            )
        )
    }

    private fun handleEditPlaylistResponse(response: EditPlaylistResponse): Boolean {
        // A response that is not done is treated the same as a failed request.
        if (!response.done) return failPlaylistUpdate()
        response.account?.let { authManager.get().setAccount(it) }
        // The returned playlist replaces the selection only when it is the selected one. The
        // explicit invalidation covers this same-ID case, which setSelectedPlaylist skips.
        response.playlist?.let { editedPlaylist ->
            if (selectedPlaylistId == editedPlaylist.playlistId) {
                setSelectedPlaylist(editedPlaylist)
                previewManager.get().invalidateDetailCache()
            }
        }
        return true
    }

    /** Verifies the password of the given playlist without requiring an active selection. */
    suspend fun verifyPassword(playlist: Playlist, password: String): Boolean {
        // Network errors and a null result both count as a wrong password. The selection is never
        // read or changed.
        return try {
                    playlistApi.verifyPlaylistPassword(
                            playlistId = playlist.playlistId,
                            password = password
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                ?: false
    }

    /**
     * Reduces the detailed result to its didOpen flag.
     */
    suspend fun startLoginActions(forceUpdate: Boolean = false): Boolean =
        startPlaylistOpenActions(forceUpdate = forceUpdate).didOpen

    suspend fun startPlaylistOpenActions(
        forceUpdate: Boolean = false,
        authorization: PlaylistOpenAuthorization = PlaylistOpenAuthorization.NONE,
    ): PlaylistOpenResult {
        // Any earlier run is cancelled, and the new UUID is stored before the task starts, so that
        // run's finally block and completion handler can tell whether they are still the newest.
        activeLoginTask?.cancel()
        val operationID = UUID.randomUUID()
        activeLoginOperationID = operationID
        val task =
            scope.async { performLoginActions(forceUpdate, authorization, operationID) }
        activeLoginTask = task
        _state.update { it.copy(isLoginActionActive = true) }
        // Only the newest operation clears the task and the active flag, so a superseded run that
        // finishes late cannot mark a newer run as done. This runs when the task ends, also when
        // the caller awaiting it has been cancelled.
        task.invokeOnCompletion {
            if (activeLoginOperationID == operationID) {
                activeLoginTask = null
                activeLoginOperationID = null
                _state.update { it.copy(isLoginActionActive = false) }
            }
        }
        // The task lives in this manager's scope, so cancelling the awaiting caller does not stop
        // it; cancelLoginActions does.
        return task.await()
    }

    /** Runs quick-open at most once until reset and skips locked playlists. */
    suspend fun startQuickOpenLoginActions(): Boolean {
        // The attempt is recorded only once a quick-open playlist exists, so with none a later
        // call can still try. A locked playlist uses up the attempt without opening.
        if (hasAttemptedQuickOpen) return false
        val quickPlaylist =
            playlists.firstOrNull { it.settings?.quickOpen == true } ?: return false
        hasAttemptedQuickOpen = true
        if (quickPlaylist.isLocked) return false
        setSelectedPlaylist(quickPlaylist)
        return startLoginActions()
    }

    /**
     * Clearing the operation ID makes the cancelled run's finally block and completion handler
     * skip their own resets, so the loading state is reset here directly.
     */
    fun cancelLoginActions() {
        activeLoginTask?.cancel()
        activeLoginTask = null
        activeLoginOperationID = null
        _state.update { it.copy(isLoginActionActive = false) }
        uiManager.setLoading(false)
    }

    private suspend fun performLoginActions(
        forceUpdate: Boolean,
        authorization: PlaylistOpenAuthorization,
        operationID: UUID,
    ): PlaylistOpenResult {
        // Snapshot taken at the start; later steps compare against the live selection to notice if
        // it changed in the meantime.
        val selectedSnapshot = selectedPlaylist
        if (selectedSnapshot == null) {
            uiManager.showPopup(strings.get(R.string.no_playlist_selected), PopupType.INFO)
            return PlaylistOpenResult.Failed
        }

        uiManager.setLoading(true, false, INITIAL_PROGRESS, false)
        try {
            val remotePlaylist = fetchPlaylistFromRemote(selectedSnapshot.playlistId)
            // Stops before touching the selection if this run was cancelled but the fetch still
            // returned normally.
            if (!currentCoroutineContext().isActive) return PlaylistOpenResult.Failed
            // If the remote fetch fails, the local copy is used; a server-side updatePlaylist flag
            // forces a parse even without forceUpdate.
            val targetPlaylist = remotePlaylist ?: selectedSnapshot
            val shouldForceUpdate =
                forceUpdate || targetPlaylist.updatePlaylist == true

            remotePlaylist?.let { refreshed ->
                val shouldRefreshPreview =
                    selectedPlaylistId == refreshed.playlistId
                setSelectedPlaylist(refreshed)
                // setSelectedPlaylist only invalidates on an ID change, so the same
                // playlist's detail cache is refreshed explicitly here.
                if (shouldRefreshPreview) {
                    previewManager.get().invalidateDetailCache()
                }
            }

            // A locked playlist stops here, before any parse or push, unless the caller has
            // already verified the password; the finally block still hides the loading state.
            if (
                targetPlaylist.isLocked &&
                authorization != PlaylistOpenAuthorization.VERIFIED_PASSWORD
            ) {
                return PlaylistOpenResult.Locked(targetPlaylist)
            }
            // Shows the loading state again, now carrying the force-update flag.
            uiManager.setLoading(true, shouldForceUpdate, INITIAL_PROGRESS, false)

            if (!syncPlaylistIfNeeded(targetPlaylist, shouldForceUpdate)) {
                return PlaylistOpenResult.Failed
            }

            if (!currentCoroutineContext().isActive) return PlaylistOpenResult.Failed
            // Loads data for the current selection, which the refreshed copy has just replaced.
            val dataLoaded = getDataFromRemote()
            if (!currentCoroutineContext().isActive) return PlaylistOpenResult.Failed
            if (!dataLoaded) return PlaylistOpenResult.Failed
            uiManager.showPopup(strings.get(R.string.playlist_ready), PopupType.SUCCESS)
            return PlaylistOpenResult.Opened
        } finally {
            // Hides the loading state only for the newest run, so a superseded run finishing late
            // leaves a newer run's progress visible.
            if (activeLoginOperationID == operationID) {
                uiManager.setLoading(false)
            }
        }
    }

    /**
     * Null covers a thrown error, a missing response, a response that is not done and a response
     * without a playlist.
     */
    suspend fun fetchPlaylistFromRemote(playlistId: String): Playlist? {
        val response =
            try {
                playlistApi.fetchPlaylist(playlistId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
                ?: return null
        if (!response.done) return null
        return response.playlist
    }

    suspend fun syncPlaylistIfNeeded(playlist: Playlist, needsUpdate: Boolean): Boolean {
        // Without a required update, nothing is parsed or pushed.
        if (!needsUpdate) return true

        val parsed = parsePlaylist(playlist)
        if (parsed == null) {
            // A cancelled run shows no popup and leaves the loading state alone, because a newer
            // run or cancelLoginActions owns the UI.
            if (!currentCoroutineContext().isActive) return false
            uiManager.setLoading(false)
            uiManager.showPopup(strings.get(R.string.playlist_parse_failed), PopupType.INFO)
            return false
        }

        val playlistId = playlist.playlistId
        // Pushes run in the order live, VOD, series. The first failure skips the rest, and nothing
        // here undoes the pushes that already succeeded.
        val pushed =
            try {
                uiManager.setLoadingProgress(PROGRESS_LIVE_PUSHED)
                playlistApi.pushCategories(
                    playlistId = playlistId,
                    type = StreamType.LIVE.apiKey,
                    data = parsed.live
                )
                uiManager.setLoadingProgress(PROGRESS_VOD_PUSHED)

                playlistApi.pushCategories(
                    playlistId = playlistId,
                    type = StreamType.VOD.apiKey,
                    data = parsed.vod
                )
                uiManager.setLoadingProgress(PROGRESS_SERIES_PUSHED)

                playlistApi.pushCategories(
                    playlistId = playlistId,
                    type = StreamType.SERIES.apiKey,
                    data = parsed.series
                )
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
                ?: false

        if (!pushed) {
            if (!currentCoroutineContext().isActive) return false
            uiManager.setLoading(false)
            uiManager.showPopup(strings.get(R.string.playlist_sync_failed), PopupType.INFO)
            return false
        }

        uiManager.setLoadingProgress(PROGRESS_SYNCED)
        return true
    }

    suspend fun getDataFromRemote(): Boolean {
        // Without a selected ID nothing is fetched, and false is returned without a popup.
        val playlistId = selectedPlaylistId ?: return false
        val playlistSnapshot = selectedPlaylist

        val loaded =
            try {
                // All seven requests run in parallel inside coroutineScope. If one throws, its
                // siblings are cancelled and the whole load counts as failed. No state is written
                // until all six content responses have arrived, so a failure leaves the previous
                // data in place.
                coroutineScope {
                    val xtreamUserInfoDeferred =
                        async { fetchXtreamUserInfoIfNeeded(playlistSnapshot) }
                    // Each fetch object is built with this manager and the playlist ID, then
                    // invoked.
                    val categoriesDeferred = async { CategoriesFetch(this@PlaylistManager, playlistId)() }
                    val homeDeferred = async { HomeFetch(this@PlaylistManager, playlistId)() }
                    val continueWatchingDeferred = async { ContinueWatchingFetch(this@PlaylistManager, playlistId)() }
                    val recentlyWatchedDeferred = async { RecentlyWatchedFetch(this@PlaylistManager, playlistId)() }
                    val favoritesDeferred = async { FavoritesFetch(this@PlaylistManager, playlistId)() }
                    val popularDeferred = async { PopularFetch(this@PlaylistManager, playlistId)() }

                    val categoriesResponse = categoriesDeferred.await()
                    val homeResponse = homeDeferred.await()
                    val continueWatchingResponse = continueWatchingDeferred.await()
                    val recentlyWatchedResponse = recentlyWatchedDeferred.await()
                    val favoritesResponse = favoritesDeferred.await()
                    val popularResponse = popularDeferred.await()

                    val data = categoriesResponse.data
                    val liveCategories = data?.lives ?: emptyList()
                    val vodCategories = data?.vod ?: emptyList()
                    val seriesCategories = data?.series ?: emptyList()
                    _state.update {
                        it.copy(
                            liveCategories = liveCategories,
                            vodCategories = vodCategories,
                            seriesCategories = seriesCategories
                        )
                    }
                    categoryManager.setCategories(liveCategories, vodCategories, seriesCategories)
                    homeManager.get().setHome(homeResponse)
                    val continueWatchingData = continueWatchingResponse.cws
                    homeManager.get().setContinueWatching(continueWatchingData?.lean ?: emptyList())
                    homeManager
                        .get()
                        .setRecentlyWatching(recentlyWatchedResponse.recentlyWatched?.rw ?: emptyList())
                    homeManager.get().setPopular(popularResponse.movies ?: emptyList())
                    playerManager.setContinueWatching(
                        continueWatchingData?.raw ?: emptyList(),
                        continueWatchingData?.lean ?: emptyList()
                    )
                    favoriteManager.get().setFavoritesContainer(favoritesResponse.favorites)

                    // User info is stored only if this playlist is still the selected Xtream one.
                    // The snapshot supplies the cache key, so the info is keyed to the playlist it
                    // was fetched for.
                    if (isCurrentActiveXtreamPlaylist(playlistId)) {
                        setXtreamUserInfo(xtreamUserInfoDeferred.await(), playlistSnapshot)
                    }
                    true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }

        // loaded is null when any part failed.
        if (loaded == true) return true

        // A cancelled load returns quietly. Otherwise the home manager is told loading has ended,
        // so it stops waiting, and the failure popup is shown.
        if (!currentCoroutineContext().isActive) return false
        homeManager.get().markLoadFinished()
        uiManager.showPopup(strings.get(R.string.playlist_refresh_failed), PopupType.INFO)
        return false
    }

    /**
     * Returns the manager to its starting state: no active run, empty state, quick-open allowed
     * again, no cached user info.
     */
    fun reset() {
        cancelLoginActions()
        _state.value = State()
        hasAttemptedQuickOpen = false
        clearXtreamUserInfo()
    }

    private suspend fun parsePlaylist(playlist: Playlist): ParsedPlaylist? {
        val rawUrl = playlist.rawURL
        // With no raw URL there is nothing to parse; the caller reports the null as a parse
        // failure.
        if (rawUrl.isNullOrEmpty()) {
            clearXtreamUserInfo()
            return null
        }

        return if (playlist.isXtream) {
            parseXtream(playlist.playlistId, rawUrl)
        } else {
            clearXtreamUserInfo()
            parseM3U(rawUrl)
        }
    }

    /**
     * One parser serves authentication and fetching. The isCurrentActiveXtreamPlaylist checks
     * around each suspension abort the parse without clearing the cache if the user switched
     * playlists midway.
     */
    private suspend fun parseXtream(playlistId: String, rawUrl: String): ParsedPlaylist? {
        val parser =
            parserFactory.xtream(
                rawURL = rawUrl,
                lang = device.language,
                seasonName = seasonName
            )
        val authOutcome =
            performXtreamAuth(parser) {
                if (!isCurrentActiveXtreamPlaylist(playlistId)) {
                    XtreamAuthOutcome.Aborted
                } else {
                    editPlaylist(
                        playlistId = playlistId,
                        rawURL = parser.rawURL,
                        epgURL = parser.epgURL
                    )
                    if (!isCurrentActiveXtreamPlaylist(playlistId)) XtreamAuthOutcome.Aborted
                    else null
                }
            }
        if (!isCurrentActiveXtreamPlaylist(playlistId)) return null

        when (authOutcome) {
            is XtreamAuthOutcome.Authorized -> Unit
            XtreamAuthOutcome.Aborted -> return null
            // A failed or rejected login drops the cached user info, because it no longer matches
            // valid credentials.
            XtreamAuthOutcome.Failed,
            XtreamAuthOutcome.Rejected -> {
                clearXtreamUserInfo()
                return null
            }
        }

        val all =
            try {
                parser.getAll()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        if (all == null) {
            // The cache is cleared only while this playlist is still current, so a newer
            // selection's cached info survives.
            if (isCurrentActiveXtreamPlaylist(playlistId)) clearXtreamUserInfo()
            return null
        }
        if (!isCurrentActiveXtreamPlaylist(playlistId)) return null
        return ParsedPlaylist(live = all.live, vod = all.vod, series = all.series)
    }

    private suspend fun parseM3U(url: String): ParsedPlaylist? {
        // M3U playlists carry no Xtream user info, so the cache is cleared before parsing and
        // again if parsing fails.
        clearXtreamUserInfo()
        val parser =
            parserFactory.m3u(
                url = url,
                lang = device.language,
                seasonName = seasonName
            )
        return try {
            parser.get()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }.also { parsed ->
            if (parsed == null) clearXtreamUserInfo()
        }
    }

    /**
     * Initializes the parser, then runs the optional hook. A non-null hook result becomes the
     * outcome and authorize() is skipped. Any exception becomes Failed, and an authorization whose
     * status is false becomes Rejected.
     */
    private suspend fun performXtreamAuth(
        parser: XtreamParser,
        afterInitialize: (suspend () -> XtreamAuthOutcome?)? = null,
    ): XtreamAuthOutcome =
        try {
            parser.initialize()
            afterInitialize?.invoke() ?: run {
                val authResult = parser.authorize()
                if (authResult.status) XtreamAuthOutcome.Authorized(authResult)
                else XtreamAuthOutcome.Rejected
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: XtreamAuthOutcome.Failed

    /**
     * Returns null for a missing or non-Xtream playlist and for any outcome other than Authorized.
     * A fresh parser is built, so each call authenticates again.
     */
    internal suspend fun fetchXtreamUserInfoIfNeeded(playlist: Playlist?): XtreamUserInfo? {
        val rawUrl = playlist?.rawURL
        if (playlist == null || !playlist.isXtream || rawUrl.isNullOrEmpty()) return null

        val parser =
            parserFactory.xtream(
                rawURL = rawUrl,
                lang = device.language,
                seasonName = seasonName
            )
        val outcome = performXtreamAuth(parser)
        val authorized = outcome as? XtreamAuthOutcome.Authorized ?: return null
        return authorized.result.user?.userInfo
    }

    private fun isCurrentActiveXtreamPlaylist(playlistId: String): Boolean {
        // Both checks are needed: the ID must still be selected, and that selection must still be
        // an Xtream playlist.
        return playlistId == selectedPlaylistId && selectedPlaylist?.isXtream == true
    }

    private fun failPlaylistUpdate(): Boolean {
        uiManager.showPopup(strings.get(R.string.playlist_update_failed), PopupType.INFO)
        return false
    }

    private fun setXtreamUserInfo(userInfo: XtreamUserInfo?, playlist: Playlist?) {
        val cacheKey = xtreamUserInfoCacheKey(playlist)
        // A null result or a playlist that cannot be keyed clears the cache instead of storing
        // stale info.
        if (userInfo == null || cacheKey == null) {
            clearXtreamUserInfo()
            return
        }
        xtreamUserInfoStorage = userInfo
        xtreamUserInfoCacheKey = cacheKey
    }

    private fun clearXtreamUserInfo() {
        xtreamUserInfoStorage = null
        xtreamUserInfoCacheKey = null
    }

    private fun xtreamUserInfoCacheKey(playlist: Playlist?): String? {
        val rawURL = playlist?.rawURL
        // Example: ID "p1" with rawURL "u" gives "p1|u". Changing either part changes the key and
        // so invalidates the cached info.
        return if (playlist == null || !playlist.isXtream || rawURL.isNullOrEmpty()) null
        else "${playlist.playlistId}|$rawURL"
    }
}
