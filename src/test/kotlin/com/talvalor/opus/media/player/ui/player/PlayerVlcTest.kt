/*
 * Plays clips end to end through VlcEngine in a visible window, then checks pause, seek, saving
 * and resuming the position, and the free-limit cutoff. Each test signs in, opens the playlist and
 * puts VideoHost into a window with videoWindow. It starts a movie from its detail page with
 * playMovie, which waits for the Playing transport state and records VlcEngine.current. release
 * disposes the window first, then releases every recorded engine plus the current one, and only
 * after that calls VlcRuntime.releaseAll. Waits use until with long timeouts because real decoding
 * drives the clock.
 */
package com.talvalor.opus.media.player.ui.player

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Rect
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.models.playback.PlaybackTransportState
import com.talvalor.opus.media.player.services.player.VlcEngine
import com.talvalor.opus.media.player.services.player.VlcRuntime
import com.talvalor.opus.media.player.stores.channels
import com.talvalor.opus.media.player.stores.onMain
import com.talvalor.opus.media.player.stores.open
import com.talvalor.opus.media.player.stores.signedIn
import com.talvalor.opus.media.player.stores.support.PaywallManager
import com.talvalor.opus.media.player.stores.until
import com.talvalor.opus.media.player.ui.main.VideoHost
import com.talvalor.opus.media.player.ui.main.VideoPlacement
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Test

/**
 * Real playback: VlcEngine (Debian libvlc) renders the stand-in's clips into VideoHost's Canvas in
 * a real window; needs a display (Xvfb under .ci/run).
 */
class PlayerVlcTest {
    /**
     * Null until a test calls videoWindow; release disposes it only when it was set.
     */
    private var window: ComposeWindow? = null
    /**
     * One engine is added per playMovie call. Being a set, an engine recorded twice is released
     * once.
     */
    private val engines = mutableSetOf<VlcEngine>()

    /** Opens a window whose only content is the player's VideoHost, as the shell places it. */
    private fun AppContainer.videoWindow() {
        window = ComposeWindow().apply {
            setSize(400, 260)
            setContent {
                // Placement is FULLSCREEN with a 320 by 192 video rect at the origin, inside the
                // 400 by 260 window.
                VideoHost(engineController, VideoPlacement.FULLSCREEN, Rect.Zero, Rect(0f, 0f, 320f, 192f), null, {}, {})
            }
            // Made visible so the canvas is displayable for the engine to draw into.
            isVisible = true
        }
    }

    /** Plays the first movie from its detail page, as the detail screen's play button does. */
    private suspend fun AppContainer.playMovie() {
        coordinator // the app builds it first; it makes the player's full-screen route real
        assertTrue(previewManager.openDetail(channels(StreamType.VOD).first()))
        assertTrue(previewManager.playPrimaryAction())
        // Up to 20 s is allowed for the engine to open the stream and report Playing.
        until(20_000) { playerManager.playbackLifecycleState.transportState == PlaybackTransportState.Playing }
        // assertNotNull fails the test if no engine is current once playback is Playing.
        engines += assertNotNull(VlcEngine.current)
    }

    @After
    fun release() = onMain {
        window?.dispose()
        // What the app's exit does, for every engine this test made.
        (engines + listOfNotNull(VlcEngine.current)).forEach { it.releaseAndWait(3000) }
        VlcRuntime.releaseAll()
    }

    @Test
    fun `a movie plays, pauses, seeks, saves its position on close and resumes there`() = onMain {
        val c = signedIn()
        c.open()
        c.videoWindow()
        c.playMovie()
        val pm = c.playerManager
        val vm = c.newOnDemandPlayer()
        // Waits for real progress past 1.5 s and for a duration reported between 55 and 65 s.
        until { pm.currentPosition >= 1.5 && pm.duration in 55.0..65.0 }

        vm.handlePlayPause()
        val engine = engines.last()
        until { !engine.isPlaying }
        assertTrue(pm.isPaused)
        // The position is read from the engine itself. Staying unchanged across 1 s shows its
        // clock truly stopped.
        val pausedAt = engine.positionMs.value
        delay(1_000)
        assertEquals(pausedAt, engine.positionMs.value)

        vm.handlePlayPause()
        // The target comes from the position before the scrub. For example, 10 s gives a target of
        // 35 s.
        val target = pm.currentPosition + 25
        vm.beginScrubIfNeeded()
        vm.scrubBy(25.0)
        vm.commitScrub()
        // Only the engine's own clock can carry the position past the seek target.
        until { pm.currentPosition > target + 1 }

        val savedAt = pm.currentPosition
        vm.closeAndGoBack()
        assertNull(pm.playbackSession)
        assertEquals(FullScreenDestination.Preview, c.coordinator.activeFullScreen)
        // playingVideo still holds the movie after closing, and its URL identifies the saved
        // entry.
        val movieUrl = assertNotNull(pm.playingVideo?.streamUrl)
        val playlist = assertNotNull(c.playlistManager.selectedPlaylistId)
        // The saved time comes back in milliseconds, hence the division by 1000, and must land
        // within 1.5 s of savedAt. until keeps retrying while the save is still in flight.
        until {
            c.continueWatchingApi.fetchContinueWatching(playlist).cws?.raw.orEmpty()
                .any { it.streamUrl == movieUrl && abs(it.currentTime!! / 1000 - savedAt) < 1.5 }
        }

        // Playing the same first movie again must start from the saved time.
        c.playMovie()
        val resumeAt = assertNotNull(pm.playbackSession?.startPosition)
        assertTrue(abs(resumeAt - savedAt) < 1.5, "resumes at $resumeAt, saved $savedAt")
        until { pm.currentPosition >= resumeAt }
        vm.closeAndGoBack()
    }

    @Test
    fun `a metered session closes the player and presents the paywall when the free time runs out`() = onMain {
        val c = signedIn()
        c.open()
        c.videoWindow()
        // The meter and the paywall below depend on a free account.
        assertEquals(false, c.authManager.premiumStatus)
        // The account has 1.5 s left and the app polls the meter every 200 ms.
        TestStandIn.server.setFreeLimitRemaining(1_500)
        try {
            // The static limit is passed back unchanged; only the polling argument is new.
            c.limitManager.setStaticLimit(c.limitManager.state.value.staticFreeLimitMs, 200)
            c.playMovie()
            assertTrue(c.limitManager.isWatching)
            // 15 s covers stream start, the 1.5 s allowance and the polling.
            until(15_000) { c.paywallManager.state.value.isPresented }
            assertEquals(PaywallManager.Source.LIMIT_EXPIRED, c.paywallManager.state.value.source)
            assertNull(c.playerManager.playbackSession)
            assertEquals(PlaybackLifecycleState.Idle, c.playerManager.playbackLifecycleState)
            assertFalse(c.limitManager.isWatching)
            assertEquals(0, c.limitManager.remaining)
            // The player's route is gone; the detail page it was opened from stays.
            assertTrue(c.coordinator.state.value.fullScreenPath.isEmpty())
        } finally {
            // Restores 15 * 60 * 1000 ms of allowance for later tests, even when an assertion
            // above fails.
            TestStandIn.server.setFreeLimitRemaining(15 * 60 * 1000)
        }
    }
}
