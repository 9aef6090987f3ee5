/*
 * Builds the app's object graph by hand. Almost every service, API and manager is a property
 * created on first read and reused after that. Requests flow from one OkHttp client through
 * NetworkClient, which also holds the token store and the unauthorized signal, into the API
 * classes. The managers that view models use are built on top of those APIs. Managers that refer
 * to each other in cycles get dagger.Lazy wrappers instead of instances, so each constructor can
 * finish before the other side is touched. The new* methods build a fresh view model on each call
 * from these shared instances.
 */
package com.talvalor.opus.media.player

import com.talvalor.opus.media.player.core.AppDevice
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.core.ImagePrefetcher
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.core.network.NetworkModule
import com.talvalor.opus.media.player.core.network.NetworkMonitor
import com.talvalor.opus.media.player.core.network.UnauthorizedSignal
import com.talvalor.opus.media.player.core.storage.AppPreferences
import com.talvalor.opus.media.player.core.storage.TokenStore
import com.talvalor.opus.media.player.services.ExtrasApi
import com.talvalor.opus.media.player.services.api.AuthApi
import com.talvalor.opus.media.player.services.api.ContentApi
import com.talvalor.opus.media.player.services.api.ContinueWatchingApi
import com.talvalor.opus.media.player.services.api.FavoritesApi
import com.talvalor.opus.media.player.services.api.PlaylistApi
import com.talvalor.opus.media.player.services.api.RecentlyWatchedApi
import com.talvalor.opus.media.player.services.api.SupportApi
import com.talvalor.opus.media.player.services.api.UserOptionsApi
import com.talvalor.opus.media.player.services.parsers.NetworkDetailProvider
import com.talvalor.opus.media.player.services.parsers.OkHttpParserTransport
import com.talvalor.opus.media.player.services.parsers.PlaylistParserFactory
import com.talvalor.opus.media.player.services.player.PlayerEngineFactory
import com.talvalor.opus.media.player.services.player.VlcEngine
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.auth.LimitManager
import com.talvalor.opus.media.player.stores.content.CategoryManager
import com.talvalor.opus.media.player.stores.content.EPGManager
import com.talvalor.opus.media.player.stores.content.FavoriteManager
import com.talvalor.opus.media.player.stores.content.HomeManager
import com.talvalor.opus.media.player.stores.content.LiveMetadataProvider
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.content.SearchManager
import com.talvalor.opus.media.player.stores.playback.PlaybackEngineController
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.ZapManager
import com.talvalor.opus.media.player.stores.support.NavigationBridge
import com.talvalor.opus.media.player.stores.support.PaywallManager
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.auth.BootstrapViewModel
import com.talvalor.opus.media.player.ui.auth.DeviceLimitViewModel
import com.talvalor.opus.media.player.ui.auth.LegalViewModel
import com.talvalor.opus.media.player.ui.auth.QrSyncViewModel
import com.talvalor.opus.media.player.ui.browse.BrowseViewModel
import com.talvalor.opus.media.player.ui.detail.PreviewDetailViewModel
import com.talvalor.opus.media.player.ui.favorites.FavoritesViewModel
import com.talvalor.opus.media.player.ui.home.HomeViewModel
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import com.talvalor.opus.media.player.ui.player.live.LivePlaybackViewModel
import com.talvalor.opus.media.player.ui.player.live.LivePlayerRouteViewModel
import com.talvalor.opus.media.player.ui.player.live.LivePreviewAnchor
import com.talvalor.opus.media.player.ui.player.ondemand.OnDemandPlayerViewModel
import com.talvalor.opus.media.player.ui.playlist.PlaylistsViewModel
import com.talvalor.opus.media.player.ui.search.SearchViewModel
import com.talvalor.opus.media.player.ui.settings.PlayerSettingsViewModel
import com.talvalor.opus.media.player.ui.settings.SettingsViewModel

import okhttp3.OkHttpClient

class AppContainer {
    // Defers resolution of a dependency so that mutually dependent managers can be wired.
    private fun <T> asDaggerLazy(block: () -> T): dagger.Lazy<T> {
        // Kotlin's default lazy mode is synchronized, so the block runs at most once even if get()
        // is called from several threads. Each later get() returns the same instance. The block
        // only reads a container property, so it does not run until the first get() call.
        val delegate = lazy(block)
        // dagger.Lazy has the single method get(), so a lambda can implement it. Construction
        // never forces the delegate; only the first get() does.
        return dagger.Lazy { delegate.value }
    }

    val device: AppDevice by lazy { AppDevice() }
    val strings: AppStrings by lazy { AppStrings() }
    val preferences: AppPreferences by lazy { AppPreferences() }
    val tokenStore: TokenStore by lazy { TokenStore() }
    val imagePrefetcher: ImagePrefetcher by lazy { ImagePrefetcher() }
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor() }
    val unauthorizedSignal: UnauthorizedSignal by lazy { UnauthorizedSignal() }
    /**
     * This single client is shared by NetworkClient, SupportApi, the playlist parser transport and
     * EPGManager, so all of them use one OkHttpClient configuration.
     */
    val httpClient: OkHttpClient by lazy { NetworkModule.provideOkHttpClient() }
    /**
     * The TokenStore and UnauthorizedSignal passed here are the same instances AuthManager
     * receives, so the network layer and the auth manager work on one shared state.
     */
    val networkClient: NetworkClient by lazy {
        NetworkClient(
            httpClient = httpClient,
            tokenStore = tokenStore,
            unauthorizedSignal = unauthorizedSignal,
        )
    }
    val authApi: AuthApi by lazy { AuthApi(networkClient, tokenStore) }
    val contentApi: ContentApi by lazy { ContentApi(networkClient) }
    val continueWatchingApi: ContinueWatchingApi by lazy { ContinueWatchingApi(networkClient) }
    val favoritesApi: FavoritesApi by lazy { FavoritesApi(networkClient) }
    val playlistApi: PlaylistApi by lazy { PlaylistApi(networkClient) }
    val recentlyWatchedApi: RecentlyWatchedApi by lazy { RecentlyWatchedApi(networkClient) }
    /**
     * SupportApi is built on the raw OkHttpClient, not on NetworkClient, so its calls skip the
     * token store and unauthorized signal that NetworkClient is given.
     */
    val supportApi: SupportApi by lazy { SupportApi(httpClient) }
    val extrasApi: ExtrasApi by lazy { ExtrasApi(networkClient) }
    val userOptionsApi: UserOptionsApi by lazy { UserOptionsApi(networkClient) }
    /**
     * The parser factory mixes two paths: playlist fetching goes over the raw client, while detail
     * lookups go through NetworkClient.
     */
    val parserFactory: PlaylistParserFactory by lazy {
        PlaylistParserFactory(
            transport = OkHttpParserTransport(httpClient),
            detailProvider = NetworkDetailProvider(networkClient),
        )
    }
    /**
     * Unlike the other members, this factory is created as soon as the container is built. Its
     * lambda constructs a new VlcEngine every time it is run.
     */
    val engineFactory: PlayerEngineFactory = PlayerEngineFactory { VlcEngine() }

    val navigationBridge: NavigationBridge by lazy { NavigationBridge() }
    val paywallManager: PaywallManager by lazy { PaywallManager() }
    /**
     * UIManager takes only leaf services, so reading it never builds any other manager.
     */
    val uiManager: UIManager by lazy { UIManager(strings, preferences, networkMonitor) }
    val categoryManager: CategoryManager by lazy { CategoryManager(contentApi) }
    /**
     * Playlist access is deferred, so building SearchManager does not build PlaylistManager and
     * its own eager dependencies.
     */
    val searchManager: SearchManager by lazy { SearchManager(contentApi, asDaggerLazy { playlistManager }) }
    /**
     * AuthManager's eager inputs are only APIs, leaf services, the navigation bridge and
     * UIManager. Every other manager is deferred, so reading this property builds no other manager
     * until one of those wrappers' get() is called.
     */
    val authManager: AuthManager by lazy {
        AuthManager(
            authApi = authApi,
            userOptionsApi = userOptionsApi,
            device = device,
            strings = strings,
            preferences = preferences,
            tokenStore = tokenStore,
            unauthorizedSignal = unauthorizedSignal,
            navigation = navigationBridge,
            uiManager = uiManager,
            paywallManager = asDaggerLazy { paywallManager },
            limitManager = asDaggerLazy { limitManager },
            playlistManager = asDaggerLazy { playlistManager },
            homeManager = asDaggerLazy { homeManager },
            categoryManager = asDaggerLazy { categoryManager },
            favoriteManager = asDaggerLazy { favoriteManager },
            searchManager = asDaggerLazy { searchManager },
            previewManager = asDaggerLazy { previewManager },
            previewPlayerManager = asDaggerLazy { previewPlayerManager },
            playerManager = asDaggerLazy { playerManager },
            zapManager = asDaggerLazy { zapManager },
        )
    }
    /**
     * LimitManager and AuthManager each hold a deferred handle to the other. If either were passed
     * directly, reading one property would re-enter its own unfinished lazy initializer on the
     * same thread and recurse without end.
     */
    val limitManager: LimitManager by lazy {
        LimitManager(
            userOptionsApi = userOptionsApi,
            authManager = asDaggerLazy { authManager },
            paywallManager = asDaggerLazy { paywallManager },
            playerManager = asDaggerLazy { playerManager },
            previewPlayerManager = asDaggerLazy { previewPlayerManager },
            navigation = navigationBridge,
        )
    }
    /**
     * Playlist access is deferred here, but UIManager and strings are built eagerly along with
     * this manager.
     */
    val favoriteManager: FavoriteManager by lazy { FavoriteManager(favoritesApi, asDaggerLazy { playlistManager }, uiManager, strings) }
    /**
     * PlayerManager is passed directly, so the first read of homeManager also builds
     * PlayerManager. This is safe because PlayerManager's link back to HomeManager is deferred.
     */
    val homeManager: HomeManager by lazy {
        HomeManager(
            contentApi = contentApi,
            continueWatchingApi = continueWatchingApi,
            recentlyWatchedApi = recentlyWatchedApi,
            playlistManager = asDaggerLazy { playlistManager },
            playerManager = playerManager,
            uiManager = uiManager,
            device = device,
            strings = strings,
        )
    }
    /**
     * Building PlaylistManager eagerly builds CategoryManager, PlayerManager, UIManager and the
     * parser factory. Its auth, home, favorite and preview managers stay deferred, because each of
     * them leads back to PlaylistManager.
     */
    val playlistManager: PlaylistManager by lazy {
        PlaylistManager(
            playlistApi = playlistApi,
            contentApi = contentApi,
            continueWatchingApi = continueWatchingApi,
            recentlyWatchedApi = recentlyWatchedApi,
            favoritesApi = favoritesApi,
            parserFactory = parserFactory,
            authManager = asDaggerLazy { authManager },
            categoryManager = categoryManager,
            homeManager = asDaggerLazy { homeManager },
            favoriteManager = asDaggerLazy { favoriteManager },
            previewManager = asDaggerLazy { previewManager },
            playerManager = playerManager,
            uiManager = uiManager,
            device = device,
            strings = strings,
        )
    }
    /**
     * PreviewManager likewise builds PlayerManager eagerly. Its link to PlaylistManager is
     * deferred, because PlaylistManager in turn refers back to PreviewManager.
     */
    val previewManager: PreviewManager by lazy {
        PreviewManager(
            contentApi = contentApi,
            parserFactory = parserFactory,
            playlistManager = asDaggerLazy { playlistManager },
            playerManager = playerManager,
            uiManager = uiManager,
            navigation = navigationBridge,
            device = device,
            strings = strings,
        )
    }
    /**
     * EPGManager gets the raw OkHttpClient, not NetworkClient, and a deferred playlist handle.
     */
    val epgManager: EPGManager by lazy { EPGManager(httpClient = httpClient, playlistManager = asDaggerLazy { playlistManager }) }
    /**
     * All three inputs are passed directly, so the first read builds CategoryManager, HomeManager
     * (and through it PlayerManager) and EPGManager.
     */
    val liveMetadata: LiveMetadataProvider by lazy { LiveMetadataProvider(categoryManager, homeManager, epgManager) }
    /**
     * PlayerManager's constructor takes every manager as a deferred handle. It eagerly needs only
     * two APIs, the navigation bridge and strings. That is what lets HomeManager, PlaylistManager
     * and PreviewManager take it directly without a cycle.
     */
    val playerManager: PlayerManager by lazy {
        PlayerManager(
            continueWatchingApi = continueWatchingApi,
            recentlyWatchedApi = recentlyWatchedApi,
            limitManager = asDaggerLazy { limitManager },
            paywallManager = asDaggerLazy { paywallManager },
            zapManager = asDaggerLazy { zapManager },
            previewPlayerManager = asDaggerLazy { previewPlayerManager },
            previewManager = asDaggerLazy { previewManager },
            homeManager = asDaggerLazy { homeManager },
            playlistManager = asDaggerLazy { playlistManager },
            authManager = asDaggerLazy { authManager },
            engineController = asDaggerLazy { engineController },
            navigation = navigationBridge,
            strings = strings,
        )
    }
    /**
     * Only the engine factory and strings are used eagerly. PlayerManager, PlaylistManager and
     * AuthManager are deferred, since PlayerManager already defers its link back to this
     * controller.
     */
    val engineController: PlaybackEngineController by lazy {
        PlaybackEngineController(
            engineFactory = engineFactory,
            playerManager = asDaggerLazy { playerManager },
            playlistManager = asDaggerLazy { playlistManager },
            authManager = asDaggerLazy { authManager },
            strings = strings,
        )
    }
    /**
     * Every manager input is deferred, so reading previewPlayerManager builds only itself on top
     * of the image prefetcher and navigation bridge.
     */
    val previewPlayerManager: PreviewPlayerManager by lazy {
        PreviewPlayerManager(
            imagePrefetcher = imagePrefetcher,
            playerManagerProvider = asDaggerLazy { playerManager },
            previewManagerProvider = asDaggerLazy { previewManager },
            limitManagerProvider = asDaggerLazy { limitManager },
            paywallManagerProvider = asDaggerLazy { paywallManager },
            navigation = navigationBridge,
        )
    }
    /**
     * ZapManager and PlayerManager refer to each other only through deferred handles. Its content
     * API and image prefetcher are the only inputs built eagerly.
     */
    val zapManager: ZapManager by lazy {
        ZapManager(
            imagePrefetcher = imagePrefetcher,
            contentApi = contentApi,
            playerManager = asDaggerLazy { playerManager },
            playlistManager = asDaggerLazy { playlistManager },
            categoryManager = asDaggerLazy { categoryManager },
            favoriteManager = asDaggerLazy { favoriteManager },
        )
    }
    /**
     * The coordinator eagerly needs UIManager, preferences and the navigation bridge. The auth,
     * playlist and preview-player managers are reached lazily.
     */
    val coordinator: NavigationCoordinator by lazy {
        NavigationCoordinator(
            uiManager = uiManager,
            authManager = asDaggerLazy { authManager },
            playlistManager = asDaggerLazy { playlistManager },
            previewPlayerManager = asDaggerLazy { previewPlayerManager },
            preferences = preferences,
            navigationBridge = navigationBridge,
        )
    }
    /**
     * One anchor instance is kept for the container's lifetime and is handed to both the home and
     * favorites view models.
     */
    val livePreviewAnchor: LivePreviewAnchor by lazy { LivePreviewAnchor() }

    /**
     * Each new* call constructs a new view model, and none are cached here. The shared managers
     * they receive are built on first use, so the first call can trigger a chain of construction.
     */
    fun newBootstrap(): BootstrapViewModel = BootstrapViewModel(authManager, coordinator)
    fun newDeviceLimit(): DeviceLimitViewModel = DeviceLimitViewModel(authManager, coordinator)
    fun newLegal(): LegalViewModel = LegalViewModel(authManager, coordinator, uiManager)
    fun newQrSync(): QrSyncViewModel = QrSyncViewModel(authManager, coordinator, uiManager, device)
    fun newPlaylists(): PlaylistsViewModel = PlaylistsViewModel(playlistManager, authManager, uiManager, coordinator, strings)
    fun newPlayerSettings(): PlayerSettingsViewModel = PlayerSettingsViewModel(authManager, playlistManager)
    fun newSettings(): SettingsViewModel = SettingsViewModel(coordinator, authManager, playlistManager, paywallManager, homeManager)
    /**
     * The home and favorites view models receive the same LivePreviewAnchor instance, so both work
     * with one shared object.
     */
    fun newHome(): HomeViewModel = HomeViewModel(homeManager, previewManager, liveMetadata, previewPlayerManager, playerManager, livePreviewAnchor)
    fun newBrowse(): BrowseViewModel = BrowseViewModel(categoryManager, favoriteManager, previewPlayerManager, previewManager, playerManager, liveMetadata, strings)
    fun newSearch(): SearchViewModel = SearchViewModel(searchManager, playerManager, previewManager)
    fun newFavorites(): FavoritesViewModel = FavoritesViewModel(favoriteManager, previewManager, liveMetadata, strings, previewPlayerManager, playerManager, livePreviewAnchor)
    fun newPreviewDetail(): PreviewDetailViewModel = PreviewDetailViewModel(previewManager, favoriteManager, uiManager, playerManager, coordinator)
    fun newLivePlayback(): LivePlaybackViewModel = LivePlaybackViewModel(playerManager, zapManager, liveMetadata)
    /**
     * The live route and the on-demand player both receive the one PlaybackEngineController held
     * by the container.
     */
    fun newLivePlayerRoute(): LivePlayerRouteViewModel = LivePlayerRouteViewModel(engineController, coordinator)
    fun newOnDemandPlayer(): OnDemandPlayerViewModel = OnDemandPlayerViewModel(playerManager, engineController, coordinator)
}
