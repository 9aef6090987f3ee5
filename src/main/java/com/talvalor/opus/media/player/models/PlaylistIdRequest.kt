/*
 * Serializable body carrying one playlist id; it has no default, so decoding requires the field.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistIdRequest(val playlistId: String)
