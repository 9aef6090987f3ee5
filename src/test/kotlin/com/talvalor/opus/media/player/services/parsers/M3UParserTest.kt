/*
 * Feeds a hand-written M3U list through the factory's M3U parser, served by MockWebServer with
 * CRLF line endings, and checks how entries land in live, VOD and series. A quoted group-title
 * keeps its comma. A URL's extension ahead of any query makes a movie, while .ts stays live. A
 * title with S##E## becomes an episode of a series named by the text before it, and a URL with no
 * #EXTINF above it is dropped.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test

class M3UParserTest {
    init {
        // AppContainer's parser factory holds a NetworkClient, which reads BuildConfig.
        TestStandIn.server
    }

    @Test
    fun `entries are grouped and typed by extension and S#E#, quoted commas stay in the group`() = runBlocking {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://img.test/1.png" group-title="News, World",World News
            http://tv.test/live/1
            #EXTINF:-1 group-title="Films",Steel Harbor (2019)
            http://tv.test/movie/2.MKV?token=a
            #EXTINF:-1 group-title="Shows",Harbor Lights S02E01
            http://tv.test/series/3.mp4
            #EXTINF:-1 group-title="Shows",Harbor Lights S01E02
            http://tv.test/series/4.mp4
            #EXTINF:-1 group-title="Shows",Harbor Lights S01E01
            http://tv.test/series/5.mp4
            http://tv.test/orphan.mp4
            #EXTINF:-1 tvg-name="Local 5" group-title="News, World",
            http://tv.test/live/6.ts
        """.trimIndent().replace("\n", "\r\n")
        val parsed = MockWebServer().use { web ->
            web.enqueue(MockResponse().setBody(text))
            AppContainer().parserFactory.m3u(web.url("/list.m3u").toString(), "en") { "Season $it" }.get()!!
        }

        val live = parsed.live.single()
        assertEquals("News, World" to "0", live.categoryName to live.categoryId)
        // The second live entry has nothing after its comma, so its name comes from tvg-name.
        assertEquals(listOf("World News", "Local 5"), live.channels!!.map { it.name })
        assertEquals(listOf("http://img.test/1.png", null), live.channels!!.map { it.streamIcon })
        assertEquals("live", live.channels!![1].streamType)

        val movie = parsed.vod.single().channels!!.single()
        assertEquals(Triple("Films", "Steel Harbor (2019)", "movies"), Triple(parsed.vod.single().categoryName, movie.name, movie.streamType))

        val shows = parsed.series.single()
        val series = shows.channels!!.single()
        assertEquals(Triple("Shows", "Harbor Lights", "series"), Triple(shows.categoryName, series.name, series.streamType))
        val seasons = M3USeasons.dictionary(series.seasons)
        // Season keys come out in numeric order even though S02 appears first in the list.
        assertEquals(listOf("1", "2"), M3USeasons.keys(series.seasons))
        assertEquals("Season 1", seasons.getValue("1").seasonName)
        // Episodes are ordered by number, and the URL without an #EXTINF is dropped.
        assertEquals(
            listOf("http://tv.test/series/5.mp4", "http://tv.test/series/4.mp4"),
            seasons.getValue("1").episodes!!.map { it.streamUrl },
        )
        assertEquals(listOf("http://tv.test/series/3.mp4"), seasons.getValue("2").episodes!!.map { it.streamUrl })
    }
}
