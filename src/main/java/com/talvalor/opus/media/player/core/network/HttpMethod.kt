package com.talvalor.opus.media.player.core.network

/**
 * HTTP methods used in requests ( get , post )
 */
enum class HttpMethod(val value: String) {
    /**
     * Each entry needs its own branch in NetworkClient.makeRequest's when.
     */
    GET("GET"),
    POST("POST"),
}
