/*
 * Serializable wrapper for one optional premium flag, which decodes as null when the field is
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountAccess(
    val isPremium: Boolean? = null
)
