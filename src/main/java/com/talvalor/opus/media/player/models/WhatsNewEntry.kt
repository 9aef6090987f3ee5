/*
 * Serializable entry with optional en and tr fields, each null by default.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class WhatsNewEntry(
    val en: WhatsNewLocale? = null,
    val tr: WhatsNewLocale? = null
)
