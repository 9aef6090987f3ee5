/*
 * Drives the desktop shell through Compose UI tests on a FreshDevice container: the launch flow
 * from splash through pairing and legal to home, the free-limit dialog, how player mode and video
 * placement follow navigation, and a playlist panel stopping a docked preview. Each test prepares
 * its container on the main thread with onMain, composes it with setAppContent, then waits on
 * visible text or on coordinator state. A ComposeWindow built on the main dispatcher is handed to
 * Root or MainShell and disposed after every test. TestStandIn.server is switched between free and
 * premium, and the tests always set it back to free.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.talvalor.opus.media.player.BuildConfig
import com.talvalor.opus.media.player.Root
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.stores.onMain
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.stores.support.PaywallManager
import com.talvalor.opus.media.player.ui.FreshDevice
import com.talvalor.opus.media.player.ui.navigation.AppState
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.FullScreenRoute
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import com.talvalor.opus.media.player.ui.setAppContent
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain

class ShellTest {
    private val device = FreshDevice()
    private val rule = createComposeRule()

    /**
     * The device is the outer rule, so it is set up before the compose rule starts and torn down
     * after that rule ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(rule)

    /**
     * JUnit makes a new instance for each test method, so each test gets its own window, and
     * closeWindow disposes it on the same dispatcher.
     */
    private val window: ComposeWindow = runBlocking(Dispatchers.Main) { ComposeWindow() }

    @After
    fun closeWindow() = runBlocking(Dispatchers.Main) { window.dispose() }

    /**
     * Compares whole text exactly. fetchSemanticsNodes returns an empty list when nothing matches,
     * so this only answers false and never fails by itself.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * rule.waitUntil fails the test with a timeout if the text is still absent after
     * timeoutMillis, which is 10 s unless a caller passes more.
     */
    private fun waitFor(text: String, timeoutMillis: Long = 10_000) = rule.waitUntil(timeoutMillis) { shown(text) }

    /**
     * Matches a node if any of its text entries fits CODE as a whole, such as "123 456". A longer
     * text that merely contains a code does not count.
     */
    private val pairingCode = SemanticsMatcher("a six-digit code") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { CODE.matches(it.text) }
    }

    @Test
    fun `Root walks from the splash through pairing, legal and playlist choice to home`() {
        val container = device.container()
        onMain { device.makeRoom(container) }
        // Root is an extension on FrameWindowScope. This anonymous scope only supplies the test's
        // window.
        val scope = object : FrameWindowScope { override val window get() = this@ShellTest.window }
        rule.setAppContent(container) {
            // In MAIN, Root adds VideoHost's Swing canvas, which the test scene cannot host (it has
            // no interop container); from there on the test shows Root's MAIN content alone.
            val nav by container.coordinator.state.collectAsState()
            if (nav.appState != AppState.MAIN) {
                scope.Root(window, WindowState(), VideoLayoutState(), PlayerEvents(), exit = {})
            } else {
                MainShell(window, WindowState())
            }
        }

        // This is checked before any wait, so the splash text must be in the very first composed
        // frame.
        assertTrue(shown("Loading…"))
        waitFor("Get started")
        rule.onNodeWithText("Get started").performClick()
        // The pairing screen is recognised by its rendered code rather than by a fixed label.
        rule.waitUntil(10_000) { rule.onAllNodes(pairingCode).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(LaunchRoute.QR_SYNC, container.coordinator.currentLaunchRoute)
        assertTrue(shown("Waiting for your phone…"))
        // Takes the first text entry of the first matching node. The matcher only proves that some
        // entry fits, and this read assumes it is the first one.
        val code = rule.onAllNodes(pairingCode).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
        // The space in the displayed "123 456" form is removed, so the server receives six digits.
        assertTrue(TestStandIn.server.pair(code.replace(" ", "")))

        // The screen asks the backend every 5 s; legal comes first unless the account already accepted it.
        rule.waitUntil(15_000) { container.coordinator.currentLaunchRoute != LaunchRoute.QR_SYNC }
        // The account is read only after the route has left QR_SYNC, and the !! fails the test if
        // pairing left no account behind.
        val legal = container.authManager.account!!.legal
        assertEquals(if (legal) LaunchRoute.PLAYLIST_SELECTION else LaunchRoute.LEGAL, container.coordinator.currentLaunchRoute)
        if (!legal) {
            waitFor(AGREE)
            rule.onNodeWithText(AGREE).performClick()
            rule.onNodeWithText("Accept").performClick()
        }
        waitFor("Choose a playlist")
        // The final assertion checks that this same playlist ends up as the selection.
        rule.onNodeWithText("Home M3U").performClick()

        // "Ctrl+K" is used as the sign that the main content is up. The 30 s wait leaves room for
        // loading the playlist.
        waitFor("Ctrl+K", timeoutMillis = 30_000)
        assertEquals(AppState.MAIN, container.coordinator.appState)
        assertEquals(AppTab.HOME, container.coordinator.selectedTab)
        assertEquals("Home M3U", container.playlistManager.state.value.selectedPlaylist?.name)
    }

    /** A fresh device's handshaked free account with no time left, on the main screen. */
    private fun expiredOnMain() = device.container().also { container ->
        onMain {
            // Premium is turned off before the handshake, so the container picks up a free
            // account.
            TestStandIn.server.setPremium(false)
            container.authManager.handshake()
            // Zero allowance is what makes a live preview's promotion raise the paywall rather
            // than start playback.
            container.limitManager.setRemaining(0)
            // Goes straight to the main screen and skips the whole launch flow.
            container.coordinator.goToMain()
        }
    }

    @Test
    fun `the free-limit dialog shows when the paywall is presented and no player is up`() {
        val container = expiredOnMain()
        onMain {
            // The player destination is left open, so the paywall raised below is presented while
            // a player is up and its dialog must stay hidden.
            container.coordinator.presentFullScreen(FullScreenDestination.Player)
            // What's new would sit over the paywall.
            DesktopPrefs.edit { it.copy(whatsNewSeen = BuildConfig.VERSION_NAME) }
        }
        rule.setAppContent(container) { MainShell(window, WindowState()) }

        // An expired allowance turns a live preview's promotion into the paywall.
        onMain { container.previewPlayerManager.promoteLivePreview(Channel(name = "News")) }
        rule.waitForIdle()
        // The paywall counts as presented in state even though no dialog text is drawn yet.
        assertTrue(container.paywallManager.state.value.isPresented)
        assertFalse(shown(EXPIRED))

        // Dismissing the player is the only change before the wait, so it alone lets the dialog
        // appear.
        onMain { container.coordinator.dismissFullScreen() }
        waitFor(EXPIRED)
        // Check again re-asks the account: a free one keeps the dialog, a premium one closes it.
        rule.onNodeWithText("Check again").performClick()
        rule.waitForIdle()
        assertTrue(shown(EXPIRED))
        // Premium is on only around the second Check again. The finally block turns it back off
        // even when the wait times out, so later tests start free.
        TestStandIn.server.setPremium(true)
        try {
            rule.onNodeWithText("Check again").performClick()
            rule.waitUntil(timeoutMillis = 10_000) { !shown(EXPIRED) }
        } finally {
            TestStandIn.server.setPremium(false)
        }
        // Closing the dialog through Check again also clears the paywall's presented flag.
        assertFalse(container.paywallManager.state.value.isPresented)
    }

    @Test
    fun `player mode and video placement follow the navigation state`() {
        // With no time left the live preview shows without starting playback.
        val container = expiredOnMain()
        // Both values are rewritten on every recomposition and read after waitForIdle, so they
        // always reflect the last composed frame.
        var mode: PlayerMode? = null
        var placement: VideoPlacement? = null
        rule.setAppContent(container) {
            mode = currentPlayerMode()
            placement = currentVideoPlacement(mode)
        }
        // Applies change on the main thread, waits for recomposition, then compares mode and
        // placement as one pair so a failure shows both.
        fun expect(m: PlayerMode?, p: VideoPlacement, change: NavigationCoordinator.() -> Unit) {
            onMain { container.coordinator.change() }
            rule.waitForIdle()
            assertEquals(m to p, mode to placement)
        }

        // Main screen with nothing playing: no mode, and the video is hidden.
        expect(null, VideoPlacement.HIDDEN) {}
        // The lambda ignores its coordinator receiver and starts a home preview, which docks the
        // video without giving a player mode.
        expect(null, VideoPlacement.DOCKED) { container.previewPlayerManager.startLivePreview(Channel(name = "News"), PreviewSlot.HOME) }
        // The preview detail takes over the screen, so the docked video hides.
        expect(null, VideoPlacement.HIDDEN) { presentPreviewDetail() }
        expect(PlayerMode.ON_DEMAND, VideoPlacement.FULLSCREEN) { presentPlayback(isLive = false) }
        try {
            // MiniPlayer.active is global, so the finally block clears it even if the assertion
            // fails. Left set, it would skew every later step and test.
            expect(PlayerMode.ON_DEMAND, VideoPlacement.MINI) { MiniPlayer.active = true }
        } finally {
            MiniPlayer.active = false
        }
        // Pushing the live route over on-demand playback switches the mode to LIVE_ROUTE. Popping
        // it brings back the on-demand player that was under it.
        expect(PlayerMode.LIVE_ROUTE, VideoPlacement.FULLSCREEN) { pushFullScreenRoute(FullScreenRoute.LIVE_PLAYER) }
        expect(PlayerMode.ON_DEMAND, VideoPlacement.FULLSCREEN) { popFullScreenRoute() }
        // Presenting LivePlayer directly gives the same mode as pushing the route.
        expect(PlayerMode.LIVE_ROUTE, VideoPlacement.FULLSCREEN) { presentFullScreen(FullScreenDestination.LivePlayer) }
        expect(null, VideoPlacement.DOCKED) { dismissFullScreen() }
        // The free-limit dialog is drawn in the window: no docked video over it.
        expect(null, VideoPlacement.HIDDEN) { container.paywallManager.present(source = PaywallManager.Source.LIMIT_EXPIRED) }
        // The settings tab also keeps the video hidden.
        expect(null, VideoPlacement.HIDDEN) { selectTab(AppTab.SETTINGS) }
    }

    @Test
    fun `opening the playlist panel stops the live preview docked on Live TV`() {
        val container = expiredOnMain()
        // Marks What's new as seen for this build, so its dialog cannot cover the sidebar row
        // clicked below.
        onMain { DesktopPrefs.edit { it.copy(whatsNewSeen = BuildConfig.VERSION_NAME) } }
        var placement: VideoPlacement? = null
        rule.setAppContent(container) {
            MainShell(window, WindowState())
            // Composed after MainShell in the same content block, so placement follows each
            // recomposition of the shell.
            placement = currentVideoPlacement(currentPlayerMode())
        }
        onMain {
            container.coordinator.selectTab(AppTab.LIVE_TV)
            container.previewPlayerManager.startLivePreview(Channel(name = "News"))
        }
        rule.waitForIdle()
        assertEquals(VideoPlacement.DOCKED, placement)

        // The sidebar's playlist row; with no playlist chosen it shows its fallback label.
        rule.onNodeWithText(container.strings.get(102)).performClick()
        rule.waitForIdle()
        assertEquals(VideoPlacement.HIDDEN, placement)
        // The manager's own flag must drop as well, which shows the preview was stopped and not
        // merely hidden by layout.
        assertFalse(container.previewPlayerManager.isLivePreviewVisible)
    }

    private companion object {
        /**
         * Three digits, a space and three more, matched against the whole text entry.
         */
        val CODE = Regex("""\d{3} \d{3}""")
        const val AGREE = "I have read and agree to the Privacy Policy and the Terms and Conditions"
        const val EXPIRED = "Your free time has expired"
    }
}
