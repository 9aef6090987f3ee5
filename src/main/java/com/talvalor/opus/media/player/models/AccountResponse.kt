/*
 * Serializable pairing of a done flag with an optional Account, which is null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountResponse(
    val done: Boolean,
    val account: Account? = null
)
