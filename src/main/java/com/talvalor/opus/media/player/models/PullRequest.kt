/*
 * Serializable request whose id is written and read under the name "_id"; page and limit are
 * optional and default to null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PullRequest(
    @SerialName("_id") val id: String,
    val type: String,
    val page: Int? = null,
    val limit: Int? = null
)
