/*
 * Drives LaunchHost through its legal, locked-playlist and device-limit branches on a device the
 * server has never seen. Setup runs on the main thread through onMain: it pairs the container,
 * marks onboarding as done and routes the coordinator. The UI is then composed with setAppContent
 * and checked by its visible text and by the coordinator's launch route and app state.
 */
package com.talvalor.opus.media.player.ui.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talvalor.opus.media.player.stores.onMain
import com.talvalor.opus.media.player.stores.pairWithPhone
import com.talvalor.opus.media.player.ui.FreshDevice
import com.talvalor.opus.media.player.ui.navigation.AppState
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.setAppContent
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain

/** The launch screens' branches; the straight walk from splash to home is in ShellTest. */
class LaunchFlowTest {
    private val device = FreshDevice()
    private val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(rule)

    /**
     * True when at least one node with this text is in the tree; waitFor polls it until a timeout.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, timeoutMillis: Long = 10_000) = rule.waitUntil(timeoutMillis) { shown(text) }

    @Test
    fun `accept needs the box ticked, and a locked playlist opens only with its password`() {
        val container = device.container()
        onMain {
            // makeRoom first unlinks desktops left behind by earlier tests, so the device limit
            // does not refuse the pairing below.
            device.makeRoom(container)
            container.pairWithPhone()
            container.preferences.setDidCompleteOnboarding(true)
            container.coordinator.goToLaunch(LaunchRoute.LEGAL)
        }
        rule.setAppContent(container) { LaunchHost() }

        // Pressing Accept before the box is ticked must show the warning and keep the route on
        // LEGAL.
        rule.onNodeWithText(ACCEPT).performClick()
        waitFor(WARNING)
        assertEquals(LaunchRoute.LEGAL, container.coordinator.currentLaunchRoute)
        // The agreement text is the checkbox: ticking it removes the warning, and the second
        // Accept moves on to the playlist choice.
        rule.onNodeWithText(AGREE).performClick()
        rule.waitUntil { !shown(WARNING) }
        rule.onNodeWithText(ACCEPT).performClick()
        waitFor("Choose a playlist")

        rule.onNodeWithText("Kids (locked)").performClick()
        waitFor(LOCKED)
        // A wrong password raises the popup and leaves the locked prompt up; the correct one opens
        // the playlist, and the app gets 30 s to reach MAIN.
        rule.onNode(hasSetTextAction()).performTextReplacement("0000")
        rule.onNodeWithText("Open").performClick()
        rule.waitUntil(10_000) { container.uiManager.popup.value.text == "Incorrect playlist password" && shown(LOCKED) }
        assertNotEquals(AppState.MAIN, container.coordinator.appState)

        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText("Open").performClick()
        rule.waitUntil(30_000) { container.coordinator.appState == AppState.MAIN }
        assertEquals("Kids (locked)", container.playlistManager.state.value.selectedPlaylist?.name)
    }

    @Test
    fun `a device over the limit waits on DEVICE_LIMIT and goes on by itself once a slot frees`() {
        val container = device.container()
        var others = emptyList<String>()
        onMain {
            container.pairWithPhone()
            container.authManager.legalRequest()
            container.preferences.setDidCompleteOnboarding(true)
            // Links new devices until the account holds more than its limit: with a limit of 3,
            // the loop stops once the device count reaches 4. Every id is kept so that the last
            // one can be freed later, and FreshDevice unlinks them all afterwards.
            do {
                others = others + UUID.randomUUID().toString()
                val account = device.link(container, others.last())
            } while (account.devices.size <= account.options.deviceLimit!!)
            // What the splash does on the next start.
            container.authManager.handshake()
            container.coordinator.routeAfterHandshake()
        }
        rule.setAppContent(container) { LaunchHost() }
        waitFor("Device limit reached")
        assertEquals(LaunchRoute.DEVICE_LIMIT, container.coordinator.currentLaunchRoute)

        // Unlinking one device brings the count back to the limit; nothing else is called, so the
        // screen must notice the change on its own.
        onMain { device.unlink(container, others.last()) }
        // The screen checks every 5 s.
        waitFor("Choose a playlist", timeoutMillis = 15_000)
    }

    private companion object {
        const val ACCEPT = "Accept"
        const val AGREE = "I have read and agree to the Privacy Policy and the Terms and Conditions"
        const val WARNING = "By selecting the checkbox and continuing, you confirm that you have read all the required legal documents and accept them."
        const val LOCKED = "Playlist locked"
    }
}
