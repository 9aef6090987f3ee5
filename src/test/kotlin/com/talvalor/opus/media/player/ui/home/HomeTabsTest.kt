/*
 * Composes the home, continue-watching and search tabs against a container with an unlocked,
 * non-Xtream playlist open, and checks what they show and which stores they change. The
 * TestStandIn server is shared, so each test resets or restores the data it touches: the home
 * order is written back in a finally block, and continue watching is cleared before use. On-screen
 * order is checked by comparing vertical positions through top.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.HomeSectionConfig
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.channels
import com.talvalor.opus.media.player.stores.content.HomeManager
import com.talvalor.opus.media.player.stores.onMain
import com.talvalor.opus.media.player.stores.open
import com.talvalor.opus.media.player.stores.signedIn
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.setAppContent
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

/** Home, continue-watching and search tabs with their real view models, after an M3U playlist open. */
class HomeTabsTest {
    @get:Rule
    val rule = createComposeRule()

    private fun opened(): AppContainer {
        lateinit var c: AppContainer
        onMain { c = signedIn().also { it.open() } }
        return c
    }

    private fun ComposeContentTestRule.waitForText(text: String) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns the top edge of the first node with this text, in root coordinates; the tests sort
     * by it to recover the on-screen order.
     */
    private fun ComposeContentTestRule.top(text: String) =
        onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot.top

    @Test
    fun `home shows the account's sections in its order and a movie card opens the detail`() {
        val c = opened()
        // The order is the account's, saved on the server and applied when the account is read.
        val chosen = listOf("series" to true, "recently_added_series" to false, "live_tv" to true, "movies" to true, "recently_added_movies" to true)
        // Keeps the chosen keys first and appends every other default section as hidden: if
        // defaultOrder held series, movies and a key x, only (x, false) would be appended.
        val order = chosen + HomeManager.defaultOrder.map { it.key to false }.filter { (key) -> chosen.none { it.first == key } }
        // Saved before the edit, so the finally block can put the account's sections back even if
        // an assertion fails.
        val saved = c.authManager.account?.options?.home.orEmpty()
        onMain {
            // mapIndexed numbers the entries 0, 1, 2 and so on in list order, so series is sent at
            // position 0.
            c.userOptionsApi.editHome(order.mapIndexed { i, (key, visible) -> HomeSectionConfig(i, key, visible) })
            assertTrue(c.authManager.whoAmI())
        }
        try {
            assertEquals(null, c.coordinator.activeFullScreen)
            rule.setAppContent(c) { HomeScreen() }
            // Populars always lead; then the saved visible sections, hidden and empty ones left out.
            val titles = listOf("Popular", "Series", "Live TV", "Movies", "Recently Added Movies")
            // The displayed title of every key that has one; mapNotNull drops keys that titleFor
            // does not map.
            val anyTitle = order.mapNotNull { (key) -> HomeViewModel.titleFor(key) }.map { c.strings[it] }
            rule.waitForText(titles[0])
            // Only a few rows are composed at a time: scroll row by row and collect the titles in screen order.
            val seen = mutableListOf<String>()
            // With five expected titles, the loop scrolls to rows 0 to 4, and each pass adds, top
            // to bottom, the titles it finds that are not yet in seen.
            titles.indices.forEach { i ->
                rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(i)
                rule.waitForIdle()
                anyTitle.filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
                    .sortedBy { rule.top(it) }
                    .forEach { if (it !in seen) seen += it }
            }
            assertEquals(titles, seen)
            // Returns the list to its first row before the Night Convoy card is looked up.
            rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
            rule.onAllNodesWithText("Night Convoy").onFirst().performClick()
            // The click presents the detail, after which previewManager holds the movie's name and
            // plot.
            rule.waitUntil(10_000) { c.coordinator.activeFullScreen == FullScreenDestination.Preview }
            val detail = c.previewManager.state.value.previewObj
            assertEquals("Night Convoy" to "Three drivers race a storm across the desert.", detail?.name to detail?.plot)
        } finally {
            onMain { c.userOptionsApi.editHome(saved) }
        }
    }

    @Test
    fun `continue watching lists the started titles, hide removes one card and clear all the rest`() {
        val c = opened()
        val movies = mutableListOf<String>()
        onMain {
            val id = c.playlistManager.selectedPlaylistId!!
            // Clearing first removes entries left by other tests, so only the two movies pushed
            // below are listed.
            c.homeManager.clearAllContinueWatching()
            // The first two movies of the first VOD category are pushed as started, and
            // refreshContinueWatching then loads them into the store the screen reads.
            c.channels(StreamType.VOD).take(2).forEach {
                movies += it.name!!
                c.continueWatchingApi.pushContinueWatching(
                    id, it.name!!, it.categoryId, it.name, "movies", it.streamUrl!!, it.streamIcon, 60.0, 600.0, 540.0, 0.1, null, true, it.streamId,
                )
            }
            c.homeManager.refreshContinueWatching(id)
        }
        rule.setAppContent(c) { ContinueWatchingScreen() }
        movies.forEach { rule.waitForText(it) }
        val hidden = c.homeManager.continueWatchings.first().name!!
        // Cards are laid out in the store's order: the first hide button belongs to the first item.
        rule.onAllNodesWithContentDescription("Hide from continue watching").onFirst().performClick()
        // Only the hidden card's text goes away; the other movie must still be shown.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(hidden).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText((movies - hidden).single()).assertExists()
        // Clear all empties both the screen, which then shows its empty message, and the player
        // manager's raw list.
        rule.onNodeWithText("Clear all").performClick()
        rule.waitForText("Nothing to continue yet")
        assertTrue(c.playerManager.continueWatchingRaw.isEmpty())
    }

    @Test
    fun `search groups the matches of a typed name by kind and says when nothing matches`() {
        val c = opened()
        rule.setAppContent(c) { SearchScreen() }
        rule.onNode(hasSetTextAction()).performTextInput("harbor")
        // One movie and one series carry the name; no channel does.
        rule.waitForText("Steel Harbor")
        rule.waitForText("Harbor Lights")
        // The four texts are sorted by their top edge, and the check requires each heading to sit
        // directly before its match, which shows the results are grouped by kind.
        val rows = listOf("Movies", "Steel Harbor", "Series", "Harbor Lights").sortedBy { rule.top(it) }
        assertTrue(rows.indexOf("Movies") + 1 == rows.indexOf("Steel Harbor") && rows.indexOf("Series") + 1 == rows.indexOf("Harbor Lights"), "$rows")
        rule.onNodeWithText("Live TV").assertDoesNotExist()
        // Replacing the query with text that matches nothing must show the empty message and
        // remove the earlier results.
        rule.onNode(hasSetTextAction()).performTextReplacement("qqzz")
        rule.waitForText("No results found")
        rule.onNodeWithText("Steel Harbor").assertDoesNotExist()
    }
}
