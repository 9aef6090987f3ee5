/*
 * Both fields lack defaults, so kotlinx.serialization rejects JSON missing either key.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class WhoAmIResponse(
    val done: Boolean,
    val account: Account
)
