package com.talvalor.opus.media.player.stores

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.Playlist
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.PlaylistOpenAuthorization
import com.talvalor.opus.media.player.stores.content.PlaylistOpenResult
import kotlin.io.path.createTempDirectory
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * AppPaths puts prefs, the token and the device id under user.home when APPDATA is unset; point it
 * at a temp dir so a test run leaves the real home alone. Only effective if no test touched
 * AppPaths before.
 */
private val dataHome: Unit by lazy {
    if (System.getenv("APPDATA") == null) System.setProperty("user.home", createTempDirectory("opus-stores").toString())
}

/** Runs [block] on the main (AWT) thread, where the app calls its managers. */
internal fun onMain(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main) { block() }

internal suspend fun until(timeoutMs: Long = 10_000, done: suspend () -> Boolean) =
    withTimeout(timeoutMs) { while (!done()) delay(20) }

/** A container pointed at the stand-in and signed in to the seeded account the way QR pairing does it. */
internal suspend fun signedIn(): AppContainer {
    dataHome
    val server = TestStandIn.server
    val container = AppContainer()
    val auth = container.authManager
    auth.handshake()
    if (!auth.hasSyncedAccount) {
        assertTrue(server.pair(auth.tvCode()!!.code!!))
        assertTrue(auth.handshake(auth.handshakeTV()!!.masterId))
    }
    return container
}

/** Selects the first playlist that [pick] accepts and opens it as the playlist screen does. */
internal suspend fun AppContainer.open(
    forceUpdate: Boolean = false,
    authorization: PlaylistOpenAuthorization = PlaylistOpenAuthorization.NONE,
    pick: (Playlist) -> Boolean = { !it.isXtream && !it.isLocked },
): PlaylistOpenResult {
    playlistManager.setSelectedPlaylist(playlistManager.playlists.first(pick))
    return playlistManager.startPlaylistOpenActions(forceUpdate, authorization)
}

/** The channels of the first loaded category of [type]. */
internal suspend fun AppContainer.channels(type: StreamType = StreamType.LIVE): List<Channel> {
    val category = when (type) {
        StreamType.LIVE -> categoryManager.lives
        StreamType.VOD -> categoryManager.vod
        StreamType.SERIES -> categoryManager.series
    }.first()
    return contentApi.pullChannels(category.objectId!!, type.apiKey).data!!.channels!!
}
