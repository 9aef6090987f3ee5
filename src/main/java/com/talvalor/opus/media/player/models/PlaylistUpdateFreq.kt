/*
 * Serializable key and Long value pair; id returns key and, having no backing field, is not
 * serialized.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistUpdateFreq(
    val key: String,
    val value: Long
) {
    val id get() = key
}
