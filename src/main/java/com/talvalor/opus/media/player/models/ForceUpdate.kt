/*
 * Serializable set of optional strings, one per platform; platforms missing from input decode to
 * null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class ForceUpdate(
    val ios: String? = null,
    val tvos: String? = null,
    val android: String? = null,
    val androidtv: String? = null,
    val tizen: String? = null,
    val windows: String? = null
)
