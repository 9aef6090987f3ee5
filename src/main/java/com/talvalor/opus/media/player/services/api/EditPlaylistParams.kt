/*
 * Bundles a required playlist id with optional edit fields, all of which default to null when
 * omitted.
 */
package com.talvalor.opus.media.player.services.api

data class EditPlaylistParams(
    val playlistId: String,
    val name: String? = null,
    val rawURL: String? = null,
    val epgURL: String? = null,
    val fetchEPG: Boolean? = null,
    val playlistUpdateFrequency: Long? = null,
    val buffer: Int? = null,
    val quickOpen: Boolean? = null
)
