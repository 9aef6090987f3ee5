/*
 * Exercises three playback rules: the free-limit gate with the paywall it raises, the zap delay
 * that selects a channel at once but starts only the last one, and the recovery coordinator's
 * attempt budget. The first two tests run on the main thread through onMain against a signed-in
 * container and the TestStandIn server that the whole run shares, so any server flag they change
 * is reset in a finally block. The recovery test needs no server and drives the coordinator with a
 * clock it sets by hand.
 */
package com.talvalor.opus.media.player.stores

import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.models.playback.PlaybackLifecycleState
import com.talvalor.opus.media.player.stores.playback.PlayerRecoveryConfiguration
import com.talvalor.opus.media.player.stores.playback.PlayerRecoveryCoordinator
import com.talvalor.opus.media.player.stores.playback.ZapState
import com.talvalor.opus.media.player.stores.playback.startPlayback
import com.talvalor.opus.media.player.stores.support.PaywallManager
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.Test

/** Free limit, zapping and recovery rules of the playback stores. */
class PlaybackStoresTest {

    @Test
    fun `the free-limit gate refuses playback without time left unless premium, and presents the paywall`() = onMain {
        val c = signedIn()
        c.open()
        val channel = c.channels().first()
        assertEquals(false, c.authManager.premiumStatus)
        // With zero time left and no premium, startPlayback must return false, raise the paywall
        // with LIMIT_EXPIRED as its source and leave the lifecycle Idle.
        c.limitManager.setRemaining(0)
        assertFalse(c.playerManager.startPlayback(channel))
        assertEquals(PaywallManager.State(true, PaywallManager.Kind.DEFAULT, PaywallManager.Source.LIMIT_EXPIRED), c.paywallManager.state.value)
        assertEquals(PlaybackLifecycleState.Idle, c.playerManager.playbackLifecycleState)
        // Premium is bought elsewhere; only then does the gate open with no time left.
        TestStandIn.server.setPremium(true)
        // whoAmI rereads the account so the server's premium flag reaches the limit manager; the
        // finally block resets the flag because every test uses the same server.
        try {
            assertTrue(c.authManager.whoAmI())
            assertTrue(c.limitManager.canStartPlayback)
        } finally {
            TestStandIn.server.setPremium(false)
        }
    }

    @Test
    fun `zapping shows the channel at once and starts only the last one after the delay`() = onMain {
        val c = signedIn()
        c.open()
        val channels = c.channels().take(3)
        c.zapManager.zapChannel(channels[0])
        // The second zap lands 300 ms after the first, inside the delay, so only one of them
        // should start.
        delay(300)
        c.zapManager.zapChannel(channels[1])
        assertEquals(channels[1], c.playerManager.selectedLive)
        until { c.zapManager.zap.value == ZapState(channels[0], channels[2]) }
        // No session may exist 900 ms after the zap state settles; the next wait allows up to 3 s,
        // and the URL check shows which channel was started.
        delay(900)
        assertNull(c.playerManager.playbackSession)
        until(3_000) { c.playerManager.playbackSession != null }
        assertEquals(channels[1].streamUrl, c.playerManager.playbackSession?.canonicalURL)
    }

    @Test
    fun `recovery is spaced out, gives up after three attempts, and steady playback refunds them`() {
        var now = 0L
        // The lambda is the coordinator's clock, so now += 3_000 stands for three seconds passing
        // between attempts.
        val recovery = PlayerRecoveryCoordinator(PlayerRecoveryConfiguration.DEFAULT) { now }
        val request = UUID.randomUUID()
        repeat(3) { n ->
            val attempt = assertNotNull(recovery.beginRecovery(0.0, false, request))
            // While an attempt for the same request is open, a second beginRecovery returns null.
            assertNull(recovery.beginRecovery(0.0, false, request))
            // signalRecoveryFailed returns true after the first two failures (n = 0 and 1) and
            // false after the third.
            assertEquals(n < 2, recovery.signalRecoveryFailed(request, attempt.recoveryToken))
            now += 3_000
        }
        assertNull(recovery.beginRecovery(0.0, false, request))
        assertTrue(recovery.isRecoveryExhausted)
        // Sixty-one one-second progress steps, with the clock advancing in step, count as steady
        // playback; afterwards beginRecovery at 61.0 succeeds again.
        for (second in 1..61) {
            now += 1_000
            recovery.recordPlaybackProgress(second.toDouble())
        }
        assertNotNull(recovery.beginRecovery(61.0, true, request))
    }
}
