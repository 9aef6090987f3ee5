/*
 * Pairs a recovery's optional resume position with its request and recovery identifiers.
 */
package com.talvalor.opus.media.player.stores.playback

import java.util.UUID

internal data class PlayerRecoveryAttempt(
    val startPosition: Double?,
    val requestID: UUID,
    val recoveryToken: UUID,
)
