package com.talvalor.opus.media.player

/**
 * Build constants. The outside addresses, the version and the debug flag come from the opus.*
 * system properties.
 */
object BuildConfig {
    val API_BASE_URL: String = System.getProperty("opus.apiBaseUrl") ?: "https://api.player.example/v3/"
    val SUPPORT_API_URL: String =
        System.getProperty("opus.supportApiUrl") ?: "https://support.player.example/api/ticket"
    val QR_LINK_BASE_URL: String =
        System.getProperty("opus.qrLinkBaseUrl") ?: "https://links.player.example/qrcode"
    const val PLATFORM = "windows"

    val VERSION_NAME: String = System.getProperty("opus.version") ?: "dev"
    /**
     * Builds without the opus.version property fall back to "dev" and are therefore always debug.
     */
    val DEBUG: Boolean = System.getProperty("opus.debug") == "true" ||
        VERSION_NAME == "dev"
}
