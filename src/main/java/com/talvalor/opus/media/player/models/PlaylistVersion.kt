/*
 * Lists the playlist source kinds, which kotlinx serialization writes and reads as lowercase
 * names.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlaylistVersion {
    @SerialName("xtream") XTREAM,
    @SerialName("m3u") M3U,

}
