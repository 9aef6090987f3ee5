/*
 * Serializable audio settings holding an optional default LanguageOption, which is null when
 * omitted.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class AudioOptions(
    val defaultLanguage: LanguageOption? = null
)
