/*
 * Holds one stream's playlist, stream details and playback times as a serializable record.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names except streamId, which maps to "stream_id". Fields with
 * defaults may be absent when decoding.
 */
@Serializable
data class ContinueWatchingPushRequest(
    val playlistId: String,
    val name: String,
    val categoryId: String? = null,
    val streamName: String? = null,
    val streamType: String,
    val streamURL: String,
    val streamImage: String? = null,
    val currentTime: Double,
    val duration: Double,
    val remainingTime: Double? = null,
    val position: Double,
    val target: Double? = null,
    val show: Boolean? = null,
    @SerialName("stream_id") val streamId: String? = null
)
