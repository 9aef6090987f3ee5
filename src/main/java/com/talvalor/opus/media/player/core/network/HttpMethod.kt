package com.talvalor.opus.media.player.core.network

/**
 * İsteklerde kullanılan HTTP metotları ( get , post )
 */
enum class HttpMethod(val value: String) {
    /**
     * Each entry needs its own branch in NetworkClient.makeRequest's when.
     */
    GET("GET"),
    POST("POST"),
}
