/*
 * Composes the live TV, favourites, library, detail, guide and channel-strip screens against a
 * container that has opened an Xtream playlist. Each screen is checked by its visible text and by
 * the stores behind it. opened signs in, opens the first Xtream playlist and clears live
 * favourites on the main thread. Each test then composes with setAppContent and waits on text,
 * because content loads asynchronously. Checks on the player's session and on the coordinator's
 * full-screen state tie each click to the store change it causes.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.stores.channels
import com.talvalor.opus.media.player.stores.onMain
import com.talvalor.opus.media.player.stores.open
import com.talvalor.opus.media.player.stores.signedIn
import com.talvalor.opus.media.player.ui.detail.DetailScreen
import com.talvalor.opus.media.player.ui.epg.GuideScreen
import com.talvalor.opus.media.player.ui.home.FavoritesScreen
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.FullScreenRoute
import com.talvalor.opus.media.player.ui.player.ChannelStrip
import com.talvalor.opus.media.player.ui.setAppContent
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.Rule
import org.junit.Test

/** Live TV, library, detail and guide with their real view models, after an Xtream playlist open. */
class BrowseTabsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * lateinit is needed because the container is assigned inside the onMain block and returned
     * after it.
     */
    private fun opened(): AppContainer {
        lateinit var c: AppContainer
        onMain {
            c = signedIn().also { it.open { p -> p.isXtream } }
            // The stand-in is shared by the test run: start with no live favourites.
            c.favoriteManager.lives.forEach { c.favoriteManager.deleteFavorite(it) }
        }
        return c
    }

    private fun ComposeContentTestRule.waitForText(text: String) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `the live tab lists the category's channels and a starred channel shows in the favorites tab`() {
        val c = opened()
        var live by mutableStateOf(true)
        // Flipping live swaps the tab within the same composition, so the favourites tab reads the
        // store that the live tab just changed.
        rule.setAppContent(c) { if (live) LiveTvScreen() else FavoritesScreen() }
        listOf("Stand-in News 24", "City Headlines", "Global Desk").forEach { rule.waitForText(it) }
        // The first "Sports" node is the category; selecting it replaces the news channels with
        // its own, which is why City Headlines is gone.
        rule.onAllNodesWithText("Sports").onFirst().performClick()
        rule.waitForText("Arena One")
        rule.onNodeWithText("City Headlines").assertDoesNotExist()
        rule.onNodeWithText("Mountain Sports").performClick()
        // A click focuses the row once the double-click window has passed; the side pane then names it.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Mountain Sports").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithContentDescription("Add to favorites").performClick()
        // The favourite must reach the store before the button is expected to turn into Remove.
        rule.waitUntil(10_000) { c.favoriteManager.lives.any { it.name == "Mountain Sports" } }
        rule.onNodeWithContentDescription("Remove from favorites").assertExists()
        live = false
        rule.waitForText("★ Favorite Live TV")
        rule.onAllNodesWithText("Mountain Sports").onFirst().assertExists()
        // Cleanup removes the favourite again; the wait then requires the favourites heading to
        // disappear once the store is empty.
        onMain { c.favoriteManager.lives.forEach { c.favoriteManager.deleteFavorite(it) } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("★ Favorite Live TV").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `a poster opens its detail, and a series detail lists seasons and episodes and plays the chosen one`() {
        val c = opened()
        // type is Compose state, so setting it later recomposes the library with another kind of
        // content.
        var type by mutableStateOf(StreamType.VOD)
        rule.setAppContent(c) {
            // As the main shell does: the detail covers the tab while the coordinator presents it.
            val nav by c.coordinator.state.collectAsState()
            // The library is not composed while the detail is shown, so the title count below
            // counts only nodes inside the detail.
            if (nav.activeFullScreen == FullScreenDestination.Preview) DetailScreen() else LibraryScreen(type)
        }
        rule.waitForText("Last Signal")
        rule.onNodeWithText("Last Signal").performClick()
        rule.waitForText("A radio operator hears a call from a lost ship.")
        // The same category's other movies are offered, never the one shown.
        rule.waitForText("You may also like")
        rule.waitForText("Steel Harbor")
        // Exactly one node carries the title, the detail's own, so the suggestions do not repeat
        // the movie.
        rule.onAllNodesWithText("Last Signal").assertCountEquals(1)
        rule.onNodeWithContentDescription("Back").performClick()
        // Back clears the coordinator's full screen, which brings the library back for the series
        // step.
        rule.waitUntil(10_000) { c.coordinator.activeFullScreen == null }

        type = StreamType.SERIES
        rule.waitForText("Harbor Lights")
        rule.onNodeWithText("Harbor Lights").performClick()
        rule.waitForText("Seasons & Episodes")
        rule.onNodeWithText("Seasons & Episodes").performClick()
        listOf("Season 1", "Season 2", "Arrival", "Low Tide", "The Lighthouse").forEach { rule.waitForText(it) }
        // Choosing Season 2 replaces the episode list: Storm Warning shows and Arrival is gone.
        rule.onNodeWithText("Season 2").performClick()
        rule.waitForText("Storm Warning")
        rule.onNodeWithText("Arrival").assertDoesNotExist()
        // Every episode row has a Play button, so the button is matched by its description inside
        // the row that holds Storm Warning.
        rule.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText("Storm Warning"))).performClick()
        rule.waitUntil(10_000) { c.playerManager.playbackSession != null }
        val session = c.playerManager.playbackSession!!
        assertEquals(PlaybackContentKind.SERIES, session.contentKind)
        assertEquals("Storm Warning", assertNotNull(session.seriesContext).currentEpisode.title)
        // Playback goes on top of the detail, so leaving the player returns to it.
        assertEquals(FullScreenDestination.Preview to listOf(FullScreenRoute.PLAYER), c.coordinator.state.value.let { it.activeFullScreen to it.fullScreenPath })
    }

    @Test
    fun `the guide shows each channel's programmes and watching one from its detail starts the channel`() {
        val c = opened()
        lateinit var channel: Channel
        // The channel is read from the store first, so its stream URL can be compared with the
        // session's.
        onMain { channel = c.channels().first { it.name == "Stand-in News 24" } }
        rule.setAppContent(c) { GuideScreen() }
        // The provider cycles the seeded programmes in half hours, so any day shows all four.
        val programmes = listOf("Morning Briefing", "World Report", "Business Hour", "Weather Watch")
        programmes.forEach { rule.waitForText(it) }
        // The first World Report cell is activated through its OnClick semantics action; this
        // opens the programme's detail and must not start playback.
        rule.onAllNodesWithText("World Report").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("World Report on Stand-in News 24.")
        assertNull(c.playerManager.playbackSession)
        rule.onNodeWithText("Watch channel").performClick()
        rule.waitUntil(10_000) { c.playerManager.playbackSession != null }
        val session = c.playerManager.playbackSession!!
        // Watch channel must start a LIVE session on that channel's own stream URL.
        assertEquals(PlaybackContentKind.LIVE to channel.streamUrl, session.contentKind to session.canonicalURL)
    }

    @Test
    fun `the channel strip plays a focused channel once, and its categories switch after a zap`() {
        val c = opened()
        lateinit var arena: Channel
        onMain {
            val sports = c.categoryManager.lives.first { it.categoryName == "Sports" }
            // Arena One comes from the Sports category, which the strip does not show at the
            // start.
            arena = c.contentApi.pullChannels(sports.objectId!!, StreamType.LIVE.apiKey).data!!.channels!!.first { it.name == "Arena One" }
        }
        val picks = mutableListOf<String?>()
        var playing by mutableStateOf<Channel?>(null)
        // onPick both records the name and makes the picked channel the playing one, as a player
        // would.
        rule.setAppContent(c) { ChannelStrip(playing, onPick = { picks += it.name; playing = it }, onActivity = {}) }
        rule.waitForText("City Headlines")
        // RequestFocus moves focus the way a remote does, without a click.
        fun focus(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.RequestFocus)
        focus("City Headlines")
        rule.waitForIdle()
        // Focus leaves for a category and comes back to the channel now playing.
        focus("News")
        focus("City Headlines")
        rule.waitForIdle()
        // Focusing the playing channel again picks nothing new, so the list still holds one entry.
        assertEquals(listOf<String?>("City Headlines"), picks)
        // A zap into another category selects it; a click on a category still moves the channel row.
        playing = arena
        rule.waitForText("Mountain Sports")
        rule.onNodeWithText("Kids").performClick()
        rule.waitForText("Cartoon Corner")
    }
}
