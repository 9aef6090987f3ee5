/*
 * Runs the app's stores, namely auth, playlists, categories, favourites, home, player, search and
 * preview, through a session from signedIn(), each test inside onMain, against the shared test
 * server. The tests check effects that cross stores. A handshake feeds the playlist store and
 * preferences, and opening a playlist pushes its categories and fills the category store.
 * Continue-watching changes reach both the home and player lists. The last two tests check that
 * stale async results from search and detail loading are dropped once newer input has arrived.
 */
package com.talvalor.opus.media.player.stores

import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.PlaylistOpenAuthorization
import com.talvalor.opus.media.player.stores.content.PlaylistOpenResult
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.junit.Test

/** Auth, playlist and library stores as AppContainer wires them, against the stand-in. */
class ContentStoresTest {

    @Test
    fun `handshake and QR pairing publish the account, keep the token and feed the playlist store`() = onMain {
        val c = signedIn()
        val auth = c.authManager
        val account = assertNotNull(auth.account)
        assertEquals("viewer@standin.test", account.email)
        assertTrue(auth.isAuthenticated && auth.hasSyncedAccount)
        assertNotNull(c.tokenStore.getToken())
        assertEquals(account.playlists.map { it.playlistId }, c.playlistManager.playlists.map { it.playlistId })
        // The master id can reach preferences later than the account, so the check polls with
        // until.
        until { c.preferences.masterId() == account.masterId }
        // The stored token authorises the next call.
        assertTrue(auth.whoAmI())
        // The QR link holds the install payload as one escaped query value that decodes back; with
        // this OS version its base64 ends in padding.
        val osVersion = System.getProperty("os.version")
        // os.version is changed only while qrLoginURL is read and restored in finally, so the rest
        // of the run sees the real value.
        System.setProperty("os.version", "14.4.1")
        val link = try { c.device.qrLoginURL } finally { System.setProperty("os.version", osVersion) }
        val key = URI(link).rawQuery.removePrefix("key=")
        // Every character is unreserved or part of a percent escape, so base64's padding and any +
        // or / arrived escaped.
        assertTrue(key.all { it.isLetterOrDigit() || it in "%-._~" })
        // Undoing the escaping and then the base64 gives text that contains the device id.
        assertContains(Base64.getDecoder().decode(URLDecoder.decode(key, Charsets.UTF_8)).decodeToString(), c.device.id)
    }

    @Test
    fun `M3U and Xtream playlists open, push their categories and load them into the stores`() = onMain {
        val c = signedIn()
        for (xtream in listOf(false, true)) {
            val id = c.playlistManager.playlists.first { it.isXtream == xtream && !it.isLocked }.playlistId
            val pushedBefore = c.playlistManager.fetchPlaylistFromRemote(id)!!.playlistUpdatedAt
            assertEquals(PlaylistOpenResult.Opened, c.open(forceUpdate = true) { it.playlistId == id })
            val remote = c.playlistManager.fetchPlaylistFromRemote(id)!!
            assertNotEquals(pushedBefore, remote.playlistUpdatedAt)
            assertEquals(false, remote.updatePlaylist)
            val state = c.playlistManager.state.value
            assertTrue(state.liveCategories.isNotEmpty() && state.vodCategories.isNotEmpty() && state.seriesCategories.isNotEmpty())
            assertEquals(state.liveCategories, c.categoryManager.lives)
            assertTrue(c.channels().isNotEmpty())
            // xtreamUserInfo is present only when the opened playlist is an Xtream one.
            assertEquals(xtream, c.playlistManager.xtreamUserInfo != null)
            // After the open finishes, the loading overlay is hidden and the active flag cleared.
            assertFalse(c.uiManager.loading.value.visible || state.isLoginActionActive)
        }
        // A caller cancelled while it awaits the open leaves the open running, which still clears
        // its active flag when it ends.
        val caller = launch(start = CoroutineStart.UNDISPATCHED) { c.open(forceUpdate = true) }
        assertTrue(c.playlistManager.state.value.isLoginActionActive)
        // Cancelling the caller must not stop the open itself; the flag is polled until the open
        // clears it.
        caller.cancel()
        until { !c.playlistManager.state.value.isLoginActionActive }
    }

    @Test
    fun `a locked playlist opens only after its password is verified`() = onMain {
        val c = signedIn()
        val locked = c.playlistManager.playlists.first { it.isLocked }
        // Without authorization a locked playlist returns Locked and loads no categories.
        assertIs<PlaylistOpenResult.Locked>(c.open { it.isLocked })
        assertTrue(c.categoryManager.lives.isEmpty())
        // verifyPassword only checks; the playlist is opened afterwards with VERIFIED_PASSWORD.
        assertFalse(c.playlistManager.verifyPassword(locked, "0000"))
        assertTrue(c.playlistManager.verifyPassword(locked, "1234"))
        assertEquals(PlaylistOpenResult.Opened, c.open(authorization = PlaylistOpenAuthorization.VERIFIED_PASSWORD) { it.isLocked })
        assertTrue(c.categoryManager.lives.isNotEmpty())
    }

    @Test
    fun `favorites toggle a channel in and out`() = onMain {
        val c = signedIn()
        c.open()
        val favorites = c.favoriteManager
        val channel = c.channels().first()
        // The stand-in is shared by the test run: start from a channel that is not a favourite.
        favorites.findFavorite(channel)?.let { assertTrue(favorites.deleteFavorite(it)) }
        // setFavorites toggles: this call adds the channel, and the same call below removes it.
        assertTrue(favorites.setFavorites(channel))
        assertEquals(channel.name, assertNotNull(favorites.findFavorite(channel)).name)
        assertTrue(favorites.lives.any { it.name == channel.name })
        assertTrue(favorites.setFavorites(channel))
        assertNull(favorites.findFavorite(channel))
    }

    @Test
    fun `continue watching - hide drops an item from home only, clear all empties home, player and server`() = onMain {
        val c = signedIn()
        c.open()
        val id = c.playlistManager.selectedPlaylistId!!
        val movies = c.channels(StreamType.VOD).take(2)
        movies.forEach {
            c.continueWatchingApi.pushContinueWatching(
                id, it.name!!, it.categoryId, it.name, "movies", it.streamUrl!!, it.streamIcon, 60.0, 600.0, 540.0, 0.1, null, true, it.streamId,
            )
        }
        val home = c.homeManager
        home.refreshContinueWatching(id)
        val hidden = home.continueWatchings.first { it.name == movies[0].name }
        // Hiding removes the item from home.continueWatchings only; the player's raw list still
        // holds it.
        assertTrue(home.hideContinueWatching(hidden))
        assertEquals(listOf(false, true), movies.map { m -> home.continueWatchings.any { it.name == m.name } })
        assertTrue(c.playerManager.continueWatchingRaw.any { it.objectId == hidden.objectId })
        // Clearing empties both lists, and a later refresh shows the server side was cleared too.
        assertTrue(home.clearAllContinueWatching())
        assertTrue(home.continueWatchings.isEmpty() && c.playerManager.continueWatchingRaw.isEmpty())
        home.refreshContinueWatching(id)
        assertTrue(c.playerManager.continueWatchingRaw.isEmpty())
    }

    @Test
    fun `search waits for typing to pause and drops the answer to text that changed`() = onMain {
        val c = signedIn()
        c.open()
        val search = c.searchManager
        search.setText("Arena")
        // An in-flight search for "Arena"; the next edit makes its answer stale.
        val stale = launch(start = CoroutineStart.UNDISPATCHED) { search.searchNow() }
        search.setText("Steel")
        stale.join()
        // The stale search leaves no results, and typing stays true while the pause after "Steel"
        // is awaited.
        assertEquals(true to emptyList(), search.state.value.let { it.typing to it.results })
        // Results come only after the pause, and every one matches the new text.
        until { search.state.value.results.isNotEmpty() }
        assertTrue(search.state.value.results.all { it.name.orEmpty().contains("Steel") })
        assertFalse(search.state.value.typing)
    }

    @Test
    fun `a detail that finishes after a newer one was asked for is dropped`() = onMain {
        val c = signedIn()
        c.open()
        val (first, second) = c.channels(StreamType.VOD).take(2)
        val preview = c.previewManager
        // Loading second now caches it, so asking for it again below returns without waiting on
        // the backend.
        assertTrue(preview.prepareDetail(second))
        val shown = preview.previewObj
        // The first loads from the backend; the second, asked for meanwhile, comes from the cache.
        val stale = async(start = CoroutineStart.UNDISPATCHED) { preview.prepareDetail(first) }
        assertTrue(preview.prepareDetail(second))
        // The first detail finishes after second was asked for again, so it reports false and
        // leaves the shown preview alone.
        assertFalse(stale.await())
        assertEquals(second to shown, preview.currentChannel to preview.previewObj)
        // The dropped load still leaves the loading overlay hidden.
        assertFalse(c.uiManager.loading.value.visible)
    }
}
