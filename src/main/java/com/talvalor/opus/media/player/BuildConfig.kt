package com.talvalor.opus.media.player

/**
 * Build constants. The version and the debug flag come from the opus.* system
 * properties.
 */
object BuildConfig {
    const val API_BASE_URL = "https://api.player.example/v3/"
    const val SUPPORT_API_URL = "https://support.player.example/api/ticket"
    const val QR_LINK_BASE_URL = "https://links.player.example/qrcode"
    const val PLATFORM = "windows"

    val VERSION_NAME: String = System.getProperty("opus.version") ?: "dev"
    /**
     * Builds without the opus.version property fall back to "dev" and are therefore always debug.
     */
    val DEBUG: Boolean = System.getProperty("opus.debug") == "true" ||
        VERSION_NAME == "dev"
}
