/*
 * Groups device, platform, region, language and version details into one kotlinx-serializable
 * record.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Only masterId has a default (null), so it may be omitted when constructing or decoding; every
 * other field is required.
 */
@Serializable
data class HandshakeRequest(
    val deviceId: String,
    val platform: String,
    val deviceModel: String,
    val deviceName: String,
    val region: String,
    val masterId: String? = null,
    val language: String,
    val platformVersion: String,
    val appVersion: String
)
