/*
 * Exercises the on-demand and live player view models on the main thread, with no UI or rendering.
 * Each test signs in, opens the playlist and starts a session. It then feeds durations, positions,
 * bindings and subtitle options into the player manager under that session's ID. View-model
 * handlers are called directly, and results are read back from the manager's interactionState,
 * currentPosition and playbackSession, and from the coordinator's full-screen state.
 */
package com.talvalor.opus.media.player.ui.player

import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.TrackPickerKind
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.models.playback.PlaybackControlBindings
import com.talvalor.opus.media.player.models.playback.PlaybackTrackOption
import com.talvalor.opus.media.player.stores.channels
import com.talvalor.opus.media.player.stores.onMain
import com.talvalor.opus.media.player.stores.open
import com.talvalor.opus.media.player.stores.playback.setDuration
import com.talvalor.opus.media.player.stores.playback.setCurrentPosition
import com.talvalor.opus.media.player.stores.playback.setPlaybackBindings
import com.talvalor.opus.media.player.stores.playback.setSubtitleOptions
import com.talvalor.opus.media.player.stores.playback.startPlayback
import com.talvalor.opus.media.player.stores.signedIn
import com.talvalor.opus.media.player.stores.until
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

/**
 * The players' back, picker and scrub rules over a real session. No surface is attached, so the
 * engine never opens; the engine's side (duration, position, tracks, seek) is played by the test.
 */
class PlayerViewModelsTest {

    @Test
    fun `on-demand back unwinds scrub, picker and controls before closing, scrubs clamp and commit one seek`() = onMain {
        val c = signedIn()
        c.open()
        // Read only so the coordinator is built before the detail page and playback open.
        c.coordinator
        assertTrue(c.previewManager.openDetail(c.channels(StreamType.VOD).first()))
        assertTrue(c.previewManager.playPrimaryAction())
        val pm = c.playerManager
        // Every engine-side setter below must carry this ID to act on this session.
        val session = assertNotNull(pm.playbackSession).sessionID
        val seeks = mutableListOf<Double>()
        var toggles = 0
        // The bindings only record seeks and count toggles, so the test can check exactly what
        // would have reached an engine.
        pm.setPlaybackBindings(PlaybackControlBindings(togglePlayback = { toggles++ }, seek = { seeks += it }), session)
        // A duration of 60 sets the scrub clamp range, and a position of 20 is where scrubs start.
        pm.setDuration(60.0, session)
        pm.setCurrentPosition(20.0, session)
        val vm = c.newOnDemandPlayer()
        fun interaction() = pm.interactionState

        // Play/pause reaches the engine and brings up the controls.
        vm.handlePlayPause()
        assertEquals(1, toggles)
        assertEquals(InteractionState.Controls, interaction())

        // A scrub starts at the position, keeps its draft when begun again, and clamps to 0..duration.
        vm.beginScrubIfNeeded()
        // Worked example: the scrub starts at 20, and +15 gives 35. The second begin keeps 35
        // instead of restarting from 20.
        vm.scrubBy(15.0)
        vm.beginScrubIfNeeded()
        assertEquals(InteractionState.Scrubbing(35.0), interaction())
        // 35 + 100 = 135, which clamps to the duration of 60. Then 60 - 500 clamps to 0.
        vm.scrubBy(100.0)
        assertEquals(InteractionState.Scrubbing(60.0), interaction())
        vm.scrubBy(-500.0)
        assertEquals(InteractionState.Scrubbing(0.0), interaction())
        // Back cancels the scrub without seeking.
        vm.handleBack()
        assertEquals(InteractionState.Controls, interaction())
        assertTrue(seeks.isEmpty())
        // The cancelled draft was dropped, so this scrub starts again at 20. 20 - 5 = 15 is
        // committed as exactly one seek, and currentPosition takes 15 at once.
        vm.beginScrubIfNeeded()
        vm.scrubBy(-5.0)
        vm.commitScrub()
        assertEquals(listOf(15.0), seeks)
        assertEquals(15.0, pm.currentPosition)
        assertEquals(InteractionState.Controls, interaction())

        // A picker with nothing to list reads as closed; only the off row is nothing too.
        vm.openPicker(TrackPickerKind.SUBTITLES)
        // The interaction state records the open picker, but chromeSnapshot reports no active
        // picker until some choice exists beyond "off".
        assertEquals(InteractionState.Picker(TrackPickerKind.SUBTITLES), interaction())
        assertNull(vm.chromeSnapshot().activePicker)
        pm.setSubtitleOptions(listOf(PlaybackTrackOption("off", "Off")), null, session)
        assertNull(vm.chromeSnapshot().activePicker)
        pm.setSubtitleOptions(listOf(PlaybackTrackOption("off", "Off"), PlaybackTrackOption("2", "English")), null, session)
        assertEquals(TrackPickerKind.SUBTITLES, vm.chromeSnapshot().activePicker)

        // Back: picker → controls → hidden → close, returning to the detail page.
        vm.handleBack()
        assertEquals(InteractionState.Controls, interaction())
        vm.handleBack()
        assertEquals(InteractionState.Hidden, interaction())
        // Hiding the controls keeps the session alive. Only the third back closes it.
        assertEquals(session, pm.playbackSession?.sessionID)
        vm.handleBack()
        assertNull(pm.playbackSession)
        // Closing returns to the Preview destination with the player's route removed from the
        // path.
        assertEquals(FullScreenDestination.Preview, c.coordinator.activeFullScreen)
        assertTrue(c.coordinator.state.value.fullScreenPath.isEmpty())
    }

    @Test
    fun `live back first hides the live info when asked to, then leaves`() = onMain {
        val c = signedIn()
        c.open()
        val pm = c.playerManager
        assertTrue(pm.startPlayback(c.channels().first()))
        val vm = c.newLivePlayback()
        // Suspends until the live info is showing after playback starts.
        until { vm.shouldShowLiveInfo }
        var backs = 0
        // With hidesInfoBeforeBack set, the first back only hides the info and does not call the
        // callback.
        vm.handleBack({ backs++ }, hidesInfoBeforeBack = true)
        assertEquals(0, backs)
        assertEquals(InteractionState.Hidden, pm.interactionState)
        vm.handleBack({ backs++ }, hidesInfoBeforeBack = true)
        assertEquals(1, backs)
        // Without the flag (framed preview), back leaves at once even while the info shows.
        c.zapManager.showLiveInfo()
        assertTrue(vm.shouldShowLiveInfo)
        vm.handleBack({ backs++ }, hidesInfoBeforeBack = false)
        assertEquals(2, backs)
        // Ends the live session this test started.
        pm.closePlayer()
    }
}
