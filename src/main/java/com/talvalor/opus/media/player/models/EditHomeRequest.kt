/*
 * Wraps a list of home section configurations in a serializable body, encoded under the key
 * "home".
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class EditHomeRequest(
    val home: List<HomeSectionConfig>
)
