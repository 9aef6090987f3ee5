/*
 * Serializable home section setting with its display order, key and visibility flag.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeSectionConfig(
    val order: Int,
    val key: String,
    val visible: Boolean
) {
    /**
     * Computed getter with no backing field, so it is not serialized and always equals key.
     */
    val id: String get() = key
}
