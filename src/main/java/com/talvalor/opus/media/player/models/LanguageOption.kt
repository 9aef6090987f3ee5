package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class LanguageOption(
    val language: String? = null,
    val code: String? = null
) {
    /**
     * Format: "language|code" (e.g. "Català|cat" or "Spanish|spa")
     */
    val id: String
        get() {
            // Null or blank parts become empty, so a code-only option gives "|cat", and one with
            // neither part gives "unknown".
            val lang = language?.trim().orEmpty()
            val cod = code?.trim().orEmpty()
            return if (lang.isEmpty() && cod.isEmpty()) "unknown" else "$lang|$cod"
        }
}
