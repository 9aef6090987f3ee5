/*
 * Serializable payload holding one device identifier string, for kotlinx.serialization encoding.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdRequest(
    val deviceId: String
)
