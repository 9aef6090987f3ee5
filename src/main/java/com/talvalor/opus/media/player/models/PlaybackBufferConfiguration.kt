/*
 * Derives the playback buffer length from playlist settings and holds the loading-overlay timing
 * constants in seconds.
 */
package com.talvalor.opus.media.player.models

object PlaybackBufferConfiguration {
    const val DEFAULT_MILLISECONDS = 3000
    private const val MILLIS_PER_SECOND = 1_000.0

    /**
     * Null settings or a null buffer fall back to 3000; a negative buffer is clamped to 0, so -500
     * gives 0.
     */
    fun milliseconds(settings: PlaylistSettings?): Int =
        (settings?.buffer ?: DEFAULT_MILLISECONDS).coerceAtLeast(0)

    /**
     * Uses the clamped milliseconds, so 2500 gives 2.5.
     */
    fun seconds(settings: PlaylistSettings?): Double =
        milliseconds(settings) / MILLIS_PER_SECOND

    const val LOADING_OVERLAY_BUFFERING_SHOW_DELAY_SECONDS = 1.0
    const val LOADING_OVERLAY_HIDE_DELAY_SECONDS = 0.4
}
