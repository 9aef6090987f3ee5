/*
 * Serializable record with a required status flag; code, url and verifiedAt decode as null when
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class Verification(
    val status: Boolean,
    val code: String? = null,
    val url: String? = null,
    val verifiedAt: String? = null,
)
