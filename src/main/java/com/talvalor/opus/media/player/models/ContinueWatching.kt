package com.talvalor.opus.media.player.models

/**
 * This is a Double, so 1500 ms divided by it gives 1.5 seconds, not 1.
 */
private const val MILLIS_PER_SECOND = 1_000.0
