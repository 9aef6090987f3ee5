package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One suggested title; missing keys decode as null.
 */
@Serializable
data class AISuggestion(
    val name: String? = null,
    @SerialName("stream_id") @Serializable(with = FlexibleStringSerializer::class) val streamId: String? = null,
)
