/*
 * Serializable lists of tip strings under keys tr and en, both optional.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class Tips(
    val tr: List<String>? = null,
    val en: List<String>? = null
)
