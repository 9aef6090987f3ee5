package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding succeeds when any key is absent.
 */
@Serializable
data class SubtitleOptions(
    /** Whether subtitles should be shown on start or not. Defaults to null. */
    val showOnStart: Boolean? = null,

    /** Default language option. Defaults to null. */
    val defaultLanguage: LanguageOption? = null,

    /** The size of subtitles in the player. Defaults to null. */
    val size: String? = null
)
