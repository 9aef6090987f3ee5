/*
 * Serializable request body that wraps one AudioOptions value under the field audio.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class EditAudioRequest(
    val audio: AudioOptions
)
