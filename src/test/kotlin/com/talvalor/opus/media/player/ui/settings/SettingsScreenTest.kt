/*
 * Composes the settings tab and its pages over a signed-in container with the M3U playlist opened,
 * and checks what each action changes. settings renders SettingsScreen, or SettingsDetailScreen
 * while the coordinator shows a SettingsDetail page, with AppOverlay's content in the same Box so
 * dialogs join the semantics tree. Tests click rows by text, type into fields found by label, and
 * wait on container state or on TestStandIn.server's records. AppOverlay is global, so
 * closeOverlay dismisses it after every test; a PIN set on the server is removed in finally.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.stores.content.PlaylistOpenResult
import com.talvalor.opus.media.player.stores.onMain
import com.talvalor.opus.media.player.stores.open
import com.talvalor.opus.media.player.stores.signedIn
import com.talvalor.opus.media.player.ui.main.AppOverlay
import com.talvalor.opus.media.player.ui.navigation.AppState
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.setAppContent
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test

/** The settings tab, its detail pages and dialogs, composed over a signed-in container and the stand-in. */
class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun closeOverlay() = AppOverlay.dismiss()

    /** Signs in, opens the M3U playlist and composes the tab as MainShell does: detail page over it, overlay on top. */
    private fun settings(): AppContainer {
        // lateinit because c is assigned inside the onMain block, and the content lambda reads it
        // only after that block returns.
        lateinit var c: AppContainer
        onMain {
            c = signedIn()
            assertEquals(PlaylistOpenResult.Opened, c.open())
        }
        rule.setAppContent(c) {
            val nav by c.coordinator.state.collectAsState()
            Box {
                // Recomposes on each coordinator state change, swapping the tab for a detail page
                // and back.
                when (val page = nav.activeFullScreen) {
                    is FullScreenDestination.SettingsDetail -> SettingsDetailScreen(page.route, c.coordinator::dismissFullScreen)
                    else -> SettingsScreen(onOpenPhoneApp = {})
                }
                // Drawn after the page, so overlay dialogs sit above it and their nodes come later
                // in the tree.
                AppOverlay.content?.invoke()
            }
        }
        return c
    }

    /**
     * Fails the test with a timeout if done stays false for 10 s.
     */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(timeoutMillis = 10_000, condition = done)

    /** Clicks the last node showing [text]: a dialog's button over the screen's, or a row scrolled into view. */
    private fun click(text: String, scroll: Boolean = false) =
        rule.onAllNodesWithText(text).onLast().apply { if (scroll) performScrollTo() }.performClick()

    /**
     * Only editable nodes match, so the same word shown as plain text elsewhere is never picked.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun `player settings save the picked subtitle size to the account`() {
        val c = settings()
        click("Player settings", scroll = true)
        waitFor { c.coordinator.activeFullScreen != null }
        val sizes = c.authManager.state.value.subtitleSizes
        // Falls back to "medium" when the account holds no subtitle size.
        val current = c.authManager.account?.options?.subtitle?.size ?: "medium"
        // Any size other than the current one, so saving it is a real change.
        val target = sizes.first { it.key != current }
        // Clicking the current size's label opens the choice, and the target's label then picks
        // it.
        click(sizes.first { it.key == current }.value)
        click(target.value)
        waitFor { c.authManager.account?.options?.subtitle?.size == target.key }
        // The stand-in keeps it: a fresh whoami returns the same size.
        runBlocking { assertTrue(c.authManager.whoAmI()) }
        assertEquals(target.key, c.authManager.account?.options?.subtitle?.size)
        rule.onNodeWithText(target.value).assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor { c.coordinator.activeFullScreen == null }
    }

    @Test
    fun `the contact form refuses a short message or a bad email and sends a valid one`() {
        settings()
        click("Support center", scroll = true)
        val server = TestStandIn.server
        // Counted first, so the wait below only passes on a new ticket.
        val before = server.tickets.size
        field("Email").performTextInput("viewer@standin.test")
        field("Message").performTextInput("Too short.")
        click("Send", scroll = true)
        rule.onNodeWithText("The message must be at least 50 characters.").assertExists()
        // nanoTime makes the message unique, so neither the last-ticket check nor the clearing
        // wait can match an earlier message.
        val message = "The guide shows no programmes for City Headlines since yesterday ${System.nanoTime()}."
        field("Message").performTextReplacement(message)
        // A valid message paired with a bad email isolates the email rule.
        field("Email").performTextReplacement("viewer-at-standin")
        click("Send", scroll = true)
        rule.onNodeWithText("Invalid email address").assertExists()
        field("Email").performTextReplacement("viewer@standin.test")
        click("Send", scroll = true)
        waitFor { server.tickets.size > before }
        val ticket = server.tickets.last()
        assertEquals("viewer@standin.test" to message, ticket.email to ticket.message)
        // The form is cleared after a successful send.
        waitFor { rule.onAllNodesWithText(message).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `hidden categories leave the live rail after saving, except the pinned first one`() {
        val c = settings()
        // The !! assumes every live category has a name.
        val lives = c.categoryManager.lives.map { it.categoryName!! }
        // At least two categories are needed for hiding to leave something visibly removed.
        assertTrue(lives.size > 1)
        fun edit(action: String) {
            click("Edit categories", scroll = true)
            // Waits for the editor's last category row before clicking, so the whole list is
            // loaded.
            waitFor { rule.onAllNodesWithText(lives.last()).fetchSemanticsNodes().isNotEmpty() }
            click(action)
            click("Save")
            // Saving closes the overlay, which signals the edit has been applied.
            waitFor { AppOverlay.content == null }
        }
        edit("Hide all")
        // After hiding all, only the first category stays.
        waitFor { c.categoryManager.lives.map { it.categoryName!! } == lives.take(1) }
        edit("Show all")
        waitFor { c.categoryManager.lives.map { it.categoryName!! } == lives }
    }

    @Test
    fun `a PIN locks the selected playlist and turning it off unlocks it`() {
        val c = settings()
        val playlist = c.playlistManager.selectedPlaylist!!
        assertFalse(playlist.isLocked)
        try {
            click("Parental control", scroll = true)
            field("New PIN").performTextInput("2468")
            // A mismatched confirmation comes first, to see the form refuse it.
            field("Confirm PIN").performTextInput("2460")
            click("Save")
            rule.onNodeWithText("The PINs don't match.").assertExists()
            field("Confirm PIN").performTextReplacement("2468")
            click("Save")
            waitFor { c.playlistManager.selectedPlaylist?.isLocked == true }
            waitFor { AppOverlay.content == null }

            click("Parental control", scroll = true)
            // "Change PIN" is present once a PIN is set, which confirms the lock took.
            rule.onNodeWithText("Change PIN").assertExists()
            // The first "Turn off PIN" click opens the current-PIN field, and the second submits
            // it.
            click("Turn off PIN")
            field("Current PIN").performTextInput("2468")
            click("Turn off PIN")
            waitFor { c.playlistManager.selectedPlaylist?.isLocked == false }
        } finally {
            // The stand-in is shared by the test run: never leave the M3U playlist locked.
            runBlocking { c.extrasApi.editPlaylistPassword(playlist.playlistId, null, "2468", remove = true) }
        }
    }

    @Test
    fun `log out after confirmation returns to QR pairing`() {
        val c = settings()
        // The first click hits the settings row, and the second hits the dialog's button, which
        // click finds as the last match.
        click("Log out", scroll = true)
        rule.onNodeWithText("Are you sure you want to log out?").assertExists()
        click("Log out")
        waitFor { c.coordinator.appState == AppState.LAUNCH }
        // Logging out goes back to the launch flow at QR pairing and clears authentication.
        assertEquals(LaunchRoute.QR_SYNC, c.coordinator.currentLaunchRoute)
        assertFalse(c.authManager.isAuthenticated)
    }
}
