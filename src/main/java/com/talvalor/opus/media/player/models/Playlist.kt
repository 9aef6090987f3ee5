/*
 * Playlist record decoded by kotlinx.serialization; only playlistId is required, and every other
 * field defaults to null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val playlistId: String,
    val name: String? = null,
    val version: String? = null,
    val userInput: String? = null,
    val rawURL: String? = null,
    val epgURL: String? = null,
    val active: Boolean? = null,
    val updatePlaylist: Boolean? = null,
    val playlistUpdatedAt: String? = null,
    val epgUpdatedAt: String? = null,
    val settings: PlaylistSettings? = null,
    
    // Handle isLocked field from backend
    @SerialName("isLocked")
    val isLockedValue: Boolean? = null
) {
    val id: String get() = playlistId
    /**
     * A missing or null isLocked value reads as unlocked.
     */
    val isLocked: Boolean get() = isLockedValue ?: false
    /**
     * Case-sensitive exact match, so a null or differently cased version gives false.
     */
    val isXtream: Boolean get() = version == "xtream"
}
