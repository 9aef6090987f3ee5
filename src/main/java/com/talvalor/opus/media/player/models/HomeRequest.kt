/*
 * Serializable request that carries only a playlist id.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeRequest(val playlistId: String)
