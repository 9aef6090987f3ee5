/*
 * Formats a pairing code for display as two groups of three digits, and works out how long to wait
 * before fetching the next code.
 */
package com.talvalor.opus.media.player.stores.auth

import com.talvalor.opus.media.player.models.TvCodeResponse

internal object TvPairingCode {
    private val SIX_DIGITS = Regex("^\\d{6}$")
    private const val HALF = 3
    private const val DEFAULT_LIFETIME_S = 600L
    private const val REFRESH_MARGIN_S = 60L
    private const val MIN_REFRESH_S = 30L
    private const val RETRY_MS = 30_000L
    private const val MS_PER_S = 1000L

    fun display(response: TvCodeResponse?): String? {
        val code = response?.code
            ?.takeIf { response.done && SIX_DIGITS.matches(it) }
            ?: return null
        // For example, "123456" becomes "123 456".
        return "${code.take(HALF)} ${code.drop(HALF)}"
    }

    fun nextFetchDelayMs(response: TvCodeResponse?): Long {
        if (display(response) == null) return RETRY_MS
        // A missing or non-positive expiresIn falls back to the default lifetime.
        val expiresIn = response?.expiresIn?.takeIf { it > 0L } ?: DEFAULT_LIFETIME_S
        // Refreshes one margin before expiry but never sooner than the minimum. For example, an
        // expiresIn of 600 gives 540000 ms, and an expiresIn of 70 gives 30000 ms.
        return (expiresIn - REFRESH_MARGIN_S).coerceAtLeast(MIN_REFRESH_S) * MS_PER_S
    }
}
