/*
 * Holds the timing values, all in seconds, that the recovery coordinator compares elapsed time
 * against to decide on stalls, start timeouts, retry spacing and recovery budget resets.
 */
package com.talvalor.opus.media.player.stores.playback

data class PlayerRecoveryConfiguration(
    val progressTimerInterval: Double,
    val initialPlaybackTimeout: Double,
    val liveInitialPlaybackTimeout: Double,
    val hardRecoveryThreshold: Double,
    val liveHardRecoveryThreshold: Double,
    val minimumRecoveryInterval: Double,
    val recoveryBudgetResetInterval: Double,
    val bufferingResumeDelay: Double,
    val errorRecoveryDelay: Double,
) {
    companion object {
        /**
         * Live content gets a longer start timeout (30 vs 20) but a shorter stall threshold (12 vs
         * 15) than other content.
         */
        val DEFAULT = PlayerRecoveryConfiguration(
            progressTimerInterval = 1.0,
            initialPlaybackTimeout = 20.0,
            liveInitialPlaybackTimeout = 30.0,
            hardRecoveryThreshold = 15.0,
            liveHardRecoveryThreshold = 12.0,
            minimumRecoveryInterval = 3.0,
            recoveryBudgetResetInterval = 60.0,
            bufferingResumeDelay = 2.0,
            errorRecoveryDelay = 0.5,
        )
    }
}
