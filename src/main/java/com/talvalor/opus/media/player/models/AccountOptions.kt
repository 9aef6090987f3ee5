/*
 * Holds account settings for kotlinx.serialization; every field defaults to null, so input missing
 * any key still decodes.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountOptions(
    val deviceLimit: Int? = null,
    val showDeviceUpgradePopup: Boolean? = null,
    val freeLimit: FreeLimitOptions? = null,
    val home: List<HomeSectionConfig>? = null,
    val subtitle: SubtitleOptions? = null,
    val audio: AudioOptions? = null
)
