package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Every field except deviceId has a null default, so decoding accepts input that omits them.
 */
@Serializable
data class Device(
    val deviceId: String,                    // 设备唯一ID（与id相同）
    val deviceModel: String? = null,         // 设备型号
    val deviceName: String? = null,          // 设备名称
    val platform: String? = null,            // 平台
    val platformVersion: String? = null,     // 系统版本
    val appVersion: String? = null,          // 应用版本
    val googleId: String? = null,            // Google ID
    val idfa: String? = null,                // IDFA
    val pushToken: String? = null,           // 推送 Token
    val isQR: Boolean? = null,               // 二维码标记
    val linkedAt: String? = null,            // 绑定时间
    val lastseen: String? = null             // 最后在线时间
) {
    /**
     * Getter-only alias with no backing field, so it is never serialized and always equals
     * deviceId.
     */
    val id: String
        get() = deviceId

    companion object
}
