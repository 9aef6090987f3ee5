/*
 * Three stream kinds, serialized as lowercase names, each with two more spellings for other uses.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StreamType(
    val rawValue: String
) {
    @SerialName("live")
    LIVE("live"),

    @SerialName("vod")
    VOD("vod"),

    @SerialName("series")
    SERIES("series");

    /**
     * Matches rawValue except for LIVE, which gives "lives".
     */
    val apiKey: String
        get() = when (this) {
            LIVE -> "lives"
            VOD -> "vod"
            SERIES -> "series"
        }

    /**
     * Matches rawValue except for VOD, which gives "movies".
     */
    val previewStreamType: String
        get() = when (this) {
            LIVE -> "live"
            VOD -> "movies"
            SERIES -> "series"
        }
}
