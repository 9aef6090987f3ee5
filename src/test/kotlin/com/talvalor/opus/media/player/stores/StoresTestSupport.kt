/*
 * Helpers that the store and UI tests share to put a container into a usable state: signedIn
 * builds one and pairs it the way the QR screen does, open selects and opens a playlist, and
 * channels pulls the channels of a category. until polls a condition. Callers run these helpers
 * inside onMain, because the managers are used from the main thread.
 */
package com.talvalor.opus.media.player.stores

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.Playlist
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.PlaylistOpenAuthorization
import com.talvalor.opus.media.player.stores.content.PlaylistOpenResult
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Runs [block] on the main (AWT) thread, where the app calls its managers. */
internal fun onMain(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main) { block() }

/**
 * Polls every 20 ms; withTimeout throws once timeoutMs has passed, and that fails the calling
 * test.
 */
internal suspend fun until(timeoutMs: Long = 10_000, done: suspend () -> Boolean) =
    withTimeout(timeoutMs) { while (!done()) delay(20) }

/** A container pointed at the stand-in and signed in to the seeded account the way QR pairing does it. */
internal suspend fun signedIn(): AppContainer {
    // Reading TestStandIn.server first forces its initialisation before the AppContainer is built.
    TestStandIn.server
    return AppContainer().also { it.pairWithPhone() }
}

/**
 * The QR screen's path: handshake, then, unless the device is synced already, the phone enters the
 * code and a handshake with the master id follows.
 */
internal suspend fun AppContainer.pairWithPhone() {
    authManager.handshake()
    // A device that is already synced skips pairing, so on such a device this is a single
    // handshake.
    if (authManager.hasSyncedAccount) return
    // The !! calls throw when no TV code or master id comes back, so the test fails at the step
    // that broke.
    assertTrue(TestStandIn.server.pair(authManager.tvCode()!!.code!!))
    assertTrue(authManager.handshake(authManager.handshakeTV()!!.masterId))
}

/** Selects the first playlist that [pick] accepts and opens it as the playlist screen does. */
internal suspend fun AppContainer.open(
    forceUpdate: Boolean = false,
    authorization: PlaylistOpenAuthorization = PlaylistOpenAuthorization.NONE,
    pick: (Playlist) -> Boolean = { !it.isXtream && !it.isLocked },
): PlaylistOpenResult {
    // first(pick) throws NoSuchElementException when no playlist matches; the default takes the
    // first playlist that is neither Xtream nor locked.
    playlistManager.setSelectedPlaylist(playlistManager.playlists.first(pick))
    return playlistManager.startPlaylistOpenActions(forceUpdate, authorization)
}

/** The channels of the first loaded category of [type]. */
internal suspend fun AppContainer.channels(type: StreamType = StreamType.LIVE): List<Channel> {
    val category = when (type) {
        StreamType.LIVE -> categoryManager.lives
        StreamType.VOD -> categoryManager.vod
        // The when covers every StreamType; first() throws if the chosen category list is empty.
        StreamType.SERIES -> categoryManager.series
    }.first()
    return contentApi.pullChannels(category.objectId!!, type.apiKey).data!!.channels!!
}
