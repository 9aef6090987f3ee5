/*
 * Two track picker kinds: subtitle tracks or audio tracks.
 */
package com.talvalor.opus.media.player.models

enum class TrackPickerKind { SUBTITLES, AUDIO }
