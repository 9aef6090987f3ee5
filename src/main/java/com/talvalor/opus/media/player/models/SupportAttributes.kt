/*
 * Describes the app, account and device as one serializable record, with accountId stored under
 * the serialized name masterId.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default value, so decoding fails if any field is missing.
 */
@Serializable
data class SupportAttributes(
    val platform: String,
    val version: String,
    val deviceId: String,
    @SerialName("masterId") val accountId: String,
    val deviceType: String,
    val deviceModel: String,
    val deviceBrand: String,
    val deviceOsVersion: String,
    val deviceOs: String,
    val width: Double,
    val height: Double,
    val isTablet: Boolean,
)
