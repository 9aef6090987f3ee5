/*
 * Holds the endpoint strings that AuthApi and ContentApi pass to NetworkClient.request as its path
 * argument, grouped by feature with one constant per endpoint. They are compile-time constants, so
 * changing a value changes the route for every call site that uses it.
 */
package com.talvalor.opus.media.player.services.api

/** All endpoints, relative to the base URL. Use relative paths (no leading slash). */
object ApiPaths {
    // Auth
    const val HANDSHAKE = "auth/handshake"
    /**
     * Used by AuthApi.handshakeTV, which sends it without authentication.
     */
    const val HANDSHAKE_TV = "auth/handshakeTV"
    /**
     * Called with GET by AuthApi.logout, while the other auth and device paths used there are
     * called with POST.
     */
    const val LOGOUT = "auth/logout"

    // Devices
    const val TV_CODE = "db/devices/tvCode"

    // Discover / catalog
    const val FETCH = "db/fetch"
    /**
     * ContentApi.pullChannels posts here with an id, a type and optional page and limit values.
     */
    const val PULL = "db/pull"
    const val HOME = "db/home"
    const val SEARCH = "db/search"
    const val DETAIL = "db/detail"
    /**
     * Shares the FETCH prefix but is a separate endpoint, reached only through
     * ContentApi.fetchPopular in this code.
     */
    const val FETCH_POPULAR = "db/fetch/popular"
    const val ONBOARDING_POSTERS = "db/fetch/onboarding/posters"

    // Playlist
    const val FETCH_PLAYLIST = "db/fetch/playlist"
    const val VERIFY_PLAYLIST_PASSWORD = "db/verify/playlist/password"
    const val EDIT_PLAYLIST = "db/edit/playlist"
    const val PUSH = "db/push"

    // Continue watching
    const val FETCH_CONTINUE_WATCHING = "db/fetch/continueWatching"
    const val PUSH_CONTINUE_WATCHING = "db/push/continueWatching"
    const val HIDE_CONTINUE_WATCHING = "db/hide/continueWatching"
    const val DELETE_CONTINUE_WATCHING = "db/delete/continueWatching"
    const val DELETE_SINGLE_CONTINUE_WATCHING = "db/delete/single/continueWatching"
    const val DELETE_ALL_CONTINUE_WATCHING = "db/delete/all/continueWatching"

    // Recently watched
    const val FETCH_RECENTLY_WATCHED = "db/fetch/recentlyWatched"
    const val PUSH_RECENTLY_WATCHED = "db/push/recentlyWatched"
    const val DELETE_RECENTLY_WATCHED = "db/delete/recentlyWatched"
    const val DELETE_ALL_RECENTLY_WATCHED = "db/delete/all/recentlyWatched"

    // Favorites
    const val FETCH_FAVORITES = "db/fetch/favorites"
    const val PUSH_FAVORITES = "db/push/favorites"
    const val DELETE_FAVORITES = "db/delete/favorites"

    // Preferences / session
    const val EDIT_SUBTITLE = "db/edit/subtitle"
    const val EDIT_AUDIO = "db/edit/audio"
    const val EDIT_HOME = "db/edit/home"
    const val ACCEPT_LEGAL = "db/acceptLegal"
    const val WHO_AM_I = "db/whoami"
    const val FREE_LIMIT = "db/freeLimit"
    const val IDFA = "db/idfa"
}
