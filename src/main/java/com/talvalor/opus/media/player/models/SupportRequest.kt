/*
 * Serializable payload of email, message and attributes; no field has a default, so all are
 * required.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SupportRequest(val email: String, val message: String, val attributes: SupportAttributes)
