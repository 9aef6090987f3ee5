/*
 * Serializable key/value pair for a subtitle size, where id just returns key.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleSize(
    val key: String,
    val value: String,
) {
    val id: String
        get() = key
}
