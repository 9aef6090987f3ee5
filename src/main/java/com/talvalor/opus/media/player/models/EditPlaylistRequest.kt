/*
 * Describes a playlist edit as a serializable payload: a required playlist id plus optional
 * settings.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Every field except playlistId defaults to null, so callers pass only the values they set.
 */
@Serializable data class EditPlaylistRequest(
    val playlistId: String,
    val name: String? = null,
    val rawURL: String? = null,
    val epgURL: String? = null,
    val fetchEPG: Boolean? = null,
    val playlistUpdateFrequency: Long? = null,
    val buffer: Int? = null,
    val quickOpen: Boolean? = null,
)
