/*
 * Choices for subtitles when playback starts: turn them off or apply the preferred language.
 */
package com.talvalor.opus.media.player.stores.playback

enum class InitialSubtitleAction {
    DISABLE,
    APPLY_PREFERRED_LANGUAGE,
}
