/*
 * Subtitle size choices, each pairing a string key with a font size.
 */
package com.talvalor.opus.media.player.models

enum class SubtitleSizeOption(val key: String, val subtitleFontSize: Double) {
    SMALL("small", 12.0),
    MEDIUM("medium", 15.0),
    LARGE("large", 18.0);

    companion object {
        /**
         * The match is case-sensitive, and an unknown key returns null.
         */
        fun fromKey(key: String): SubtitleSizeOption? = entries.firstOrNull { it.key == key }
    }
}
