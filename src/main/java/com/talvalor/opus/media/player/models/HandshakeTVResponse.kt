/*
 * Serializable handshake result: the required done flag, with masterId and message decoding to
 * null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class HandshakeTVResponse(
    val done: Boolean,
    val masterId: String? = null,
    val message: String? = null
)
