/*
 * Tests the Xtream URL helpers and the factory's Xtream parser. The parser runs against
 * MockWebServer instances whose answers depend on the action query parameter. The cases cover
 * cutting any panel URL down to a base with credentials, and initialize following a redirect. They
 * also cover getAll failing as a whole when one request fails, and episode run time, air date and
 * blank trailers read from info responses.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test

class XtreamTest {
    init {
        // AppContainer's parser factory holds a NetworkClient, which reads BuildConfig.
        TestStandIn.server
    }

    private val factory = AppContainer().parserFactory

    @Test
    fun `urls are cut back to the panel base and credentials found in query, nested query or playlist path`() {
        // Returned as is when the text yields no URL, and supplies any credential the URL lacks,
        // as the fourth case shows.
        val fallback = ParsedXtreamUrl("http://old.test:80", "fu", "fp")
        fun parse(raw: String) = XtreamUrls.parse(raw, fallback)
        // A missing scheme becomes http, and the path before player_api.php stays in the base.
        assertEquals(ParsedXtreamUrl("http://h.test:8080/x", "u", "p"), parse("h.test:8080/x/player_api.php?username=u&password=p"))
        // Credentials may sit URL-encoded inside a query parameter, and https gets port 443 filled
        // in.
        assertEquals(ParsedXtreamUrl("https://h.test:443", "a", "b"), parse("https://h.test/?query=username%3Da%26password%3Db"))
        // In the /playlist/user/pass/ form the path segments are percent-decoded.
        assertEquals(ParsedXtreamUrl("http://h.test:80", "u@x", "p w"), parse("http://h.test/playlist/u%40x/p%20w/m3u_plus"))
        // The stray ":8080" segment is not kept in the base, and the absent password falls back to
        // fp.
        assertEquals(ParsedXtreamUrl("http://h.test:8080", "u", "fp"), parse("http://h.test:8080/:8080/player_api.php?username=u"))
        assertEquals(fallback, parse("not a url"))
        assertEquals(
            "http://h.test:8080/player_api.php?username=u%20s&password=p%26w&action=get_vod_info&vod_id=7",
            XtreamUrls.playerApiUrl("h.test:8080/", "u s", "p&w", "get_vod_info", listOf("vod_id" to "7")),
        )
    }

    @Test
    fun `initialize follows the panel's redirect and takes its address and credentials`() = runBlocking {
        MockWebServer().use { moved ->
            MockWebServer().use { old ->
                val target = moved.url("/panel/player_api.php?username=u2&password=p2").toString()
                // The old panel redirects to the moved address, whose query carries new
                // credentials.
                old.enqueue(MockResponse().setResponseCode(302).setHeader("Location", target))
                moved.enqueue(MockResponse())
                val parser = factory.xtream(old.url("/").toString(), "u1", "p1", lang = "en") { "Season $it" }
                parser.initialize()
                val base = "http://${moved.hostName}:${moved.port}/panel"
                assertEquals(listOf(base, "u2", "p2"), listOf(parser.url, parser.username, parser.password))
                // baseURL is rebuilt from the redirect's base and credentials.
                assertEquals("$base/player_api.php?username=u2&password=p2", parser.baseURL)
                // initialize probes the panel with HEAD, not GET.
                assertEquals("HEAD", old.takeRequest().method)
            }
        }
    }

    @Test
    fun `getAll fails as a whole when one of its requests fails`() = runBlocking {
        MockWebServer().use { web ->
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.requestUrl?.queryParameter("action") == "get_vod_categories") MockResponse().setResponseCode(500)
                    else MockResponse().setBody("""[{"category_id":"1","category_name":"A"}]""")
            }
            val parser = factory.xtream(web.url("/").toString(), "u", "p", lang = "en") { "Season $it" }
            // No partial result comes back: the one failed request makes getAll throw
            // InvalidResponse.
            assertFailsWith<ParserError.InvalidResponse> { parser.getAll() }
        }
        Unit
    }

    @Test
    fun `an episode's run time and date come from its info, and a blank trailer gives no trailer`() = runBlocking {
        MockWebServer().use { web ->
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    if (request.requestUrl?.queryParameter("action") == "get_series_info") {
                        """{"info":{"name":"S","youtube_trailer":""},"episodes":{"1":[{"id":"9","episode_num":1,"title":"E",""" +
                            """"container_extension":"mp4","info":{"duration_secs":2700,"releasedate":"2020-01-02"}}]}}"""
                    } else {
                        """{"info":{"name":"M","youtube_trailer":" "},"movie_data":{"stream_id":"7","container_extension":"mp4"}}"""
                    },
                )
            }
            val parser = factory.xtream(web.url("/").toString(), "u", "p", lang = "en") { "Season $it" }
            val series = assertNotNull(parser.getSeriesInfo("3"))
            val episode = series.seasons!!.single().episodes!!.single()
            // duration_secs and releasedate in the episode's nested info become runtime and
            // airdate.
            assertEquals(2700 to "2020-01-02", episode.runtime to episode.airdate)
            assertNull(series.trailer)
            // A trailer of only whitespace also gives null.
            assertNull(assertNotNull(parser.getMovieInfo("7")).trailer)
        }
    }
}
