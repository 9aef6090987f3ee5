package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Every field except deviceId has a null default, so decoding accepts input that omits them.
 */
@Serializable
data class Device(
    val deviceId: String,                    // Unique device ID (same as id)
    val deviceModel: String? = null,         // Device model
    val deviceName: String? = null,          // Device name
    val platform: String? = null,            // Platform
    val platformVersion: String? = null,     // OS version
    val appVersion: String? = null,          // App version
    val googleId: String? = null,            // Google ID
    val idfa: String? = null,                // IDFA
    val pushToken: String? = null,           // Push token
    val isQR: Boolean? = null,               // QR code flag
    val linkedAt: String? = null,            // Link time
    val lastseen: String? = null             // Last online time
) {
    /**
     * Getter-only alias with no backing field, so it is never serialized and always equals
     * deviceId.
     */
    val id: String
        get() = deviceId

    companion object
}
