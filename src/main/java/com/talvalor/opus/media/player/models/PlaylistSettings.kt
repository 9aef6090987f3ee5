/*
 * Serializable per-playlist options; every field defaults to null, so any setting left out of the
 * data stays unset.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistSettings(
    val playlistUpdateFrequency: Long? = null,
    val epgUpdateFrequency: Long? = null,
    val fetchEPG: Boolean? = null,
    val quickOpen: Boolean? = null,
    val buffer: Int? = null,
    val avatar: String? = null
)
