/*
 * Drives the real AuthApi, PlaylistApi, ContentApi and parser factory of an AppContainer against
 * the shared test server, taking the same steps as the app. pairedAccount runs the pairing
 * sequence. A first handshake registers a new device id, then server.pair confirms a six-character
 * TV code. handshakeTV then reports the master id, and a second handshake with that id returns the
 * linked account. The playlist tests use that account's M3U and Xtream entries.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.models.Account
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.isPaired
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Test

/** The app's own API and parser classes, wired as AppContainer wires them, against the stand-in. */
class BackendApiTest {
    /**
     * Read first so the server is started and BuildConfig's addresses are set before the
     * AppContainer below is built.
     */
    private val server = TestStandIn.server
    private val container = AppContainer()
    private val auth = container.authApi
    private val seasonName: (String) -> String = { "Season $it" }

    /**
     * Only deviceId and the master id vary; the other device details are fixed test values.
     */
    private suspend fun handshake(deviceId: String, masterId: String? = null) =
        auth.handshake(deviceId, "windows", "PC", "Test PC", "US", masterId, "en", "10", "test")

    /** A fresh device, paired the way the app and the phone do it. */
    private suspend fun pairedAccount(): Account {
        val deviceId = UUID.randomUUID().toString()
        handshake(deviceId)
        assertTrue(server.pair(auth.tvCode().code!!))
        // The second handshake, carrying the master id, is what returns the phone's account with
        // its playlists.
        return handshake(deviceId, auth.handshakeTV(deviceId).masterId!!).account!!
    }

    @Test
    fun `handshake gives a new device an empty account, and pairing links it to the phone's`() = runBlocking {
        val deviceId = UUID.randomUUID().toString()
        val first = handshake(deviceId)
        val own = first.account!!
        // An unpaired device gets an account with an empty email and no playlists.
        assertEquals("" to 0, own.email to own.playlists.size)
        assertFalse(own.isPaired(deviceId))
        assertEquals(first.token, container.tokenStore.getToken())
        assertTrue(first.limit!!.freeLimit > 0)
        // Before pairing, handshakeTV reports no master id.
        assertNull(auth.handshakeTV(deviceId).masterId)

        val code = auth.tvCode().code!!
        assertEquals(6, code.length)
        assertTrue(server.pair(code))
        val masterId = auth.handshakeTV(deviceId).masterId!!
        val paired = handshake(deviceId, masterId).account!!
        assertEquals(masterId, paired.masterId)
        assertTrue(paired.isPaired(deviceId))
        // After pairing the account holds both M3U and Xtream playlists, and at least one of them
        // is locked.
        assertEquals(setOf("m3u", "xtream"), paired.playlists.map { it.version }.toSet())
        assertTrue(paired.playlists.any { it.isLocked })
    }

    @Test
    fun `an M3U playlist is fetched, parsed, pushed and served back with ids`() = runBlocking {
        val id = pairedAccount().playlists.first { !it.isXtream && !it.isLocked }.playlistId
        val playlist = container.playlistApi.fetchPlaylist(id).playlist!!
        // The raw URL is downloaded and parsed on the client into live, VOD and series categories,
        // which are then pushed type by type.
        val parsed = container.parserFactory.m3u(playlist.rawURL!!, "en", seasonName).get()!!
        val pushes = listOf(StreamType.LIVE to parsed.live, StreamType.VOD to parsed.vod, StreamType.SERIES to parsed.series)
        for ((type, data) in pushes) {
            assertTrue(data.isNotEmpty())
            assertTrue(container.playlistApi.pushCategories(id, type.apiKey, data).done)
        }

        val fetched = container.contentApi.fetchCategories(id).data!!
        // The server must return each type's categories in the order they were pushed.
        listOf(fetched.lives, fetched.vod, fetched.series).zip(pushes) { served, (_, sent) ->
            assertEquals(sent.map { it.categoryName }, served!!.map { it.categoryName })
        }
        val first = fetched.lives!!.first()
        val pulled = container.contentApi.pullChannels(first.objectId!!, StreamType.LIVE.apiKey).data!!
        assertEquals(parsed.live.first().channels!!.map { it.streamUrl }, pulled.channels!!.map { it.streamUrl })
        // Once the pushes are done, the server no longer flags the playlist for an update.
        assertEquals(false, container.playlistApi.fetchPlaylist(id).playlist!!.updatePlaylist)
    }

    @Test
    fun `an Xtream playlist initializes, authorizes and loads every category with its streams`() = runBlocking {
        val playlist = pairedAccount().playlists.first { it.isXtream }
        val parser = container.parserFactory.xtream(rawURL = playlist.rawURL, lang = "en", seasonName = seasonName)
        parser.initialize()
        assertTrue(parser.authorize().status)
        val all = parser.getAll()
        for (categories in listOf(all.live, all.vod, all.series)) {
            assertTrue(categories.isNotEmpty() && categories.all { !it.channels.isNullOrEmpty() })
        }
        // The live URL the parser builds is one the provider plays.
        val live = Request.Builder().url(all.live.first().channels!!.first().streamUrl!!).head().build()
        assertEquals(200, container.httpClient.newCall(live).execute().use { it.code })

        // Same URL and username as the working parser but a wrong password; authorize must report
        // failure with the message "Credentials".
        val wrong = container.parserFactory.xtream(parser.url, parser.username, "wrong", lang = "en", seasonName = seasonName)
        wrong.setBaseURL()
        assertEquals(false to "Credentials", wrong.authorize().let { it.status to it.message })
    }
}
