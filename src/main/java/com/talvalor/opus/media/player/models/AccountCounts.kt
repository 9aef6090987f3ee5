/*
 * Holds two optional integer counts for kotlinx serialization.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let either key be missing when decoding.
 */
@Serializable
data class AccountCounts(
    val freeLimit: Int? = null,
    val appOpen: Int? = null,
)
