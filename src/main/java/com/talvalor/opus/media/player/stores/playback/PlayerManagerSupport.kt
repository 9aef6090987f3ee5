/*
 * Helpers for the player manager: they classify track options by id and title, accept only
 * absolute stream URLs, map stream type strings to a content kind, merge episode fields over a
 * parent detail, and extract YouTube trailer ids. They hold no state, so call order does not
 * matter.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.models.playback.PlaybackTrackOption
import java.net.URI

internal fun PlaybackTrackOption.isDisabledAudioOption(): Boolean {
    // Matching ignores case and surrounding spaces, so an id of " -1 " or a title of "Disabled"
    // both count.
    val normalizedID = id.trim().lowercase()
    val normalizedTitle = title.trim().lowercase()
    return normalizedID == "-1" || normalizedTitle == "disable" || normalizedTitle == "disabled"
}

internal fun PlaybackTrackOption.isForcedSubtitleOption(): Boolean =
    title.trim().lowercase().contains("forced") ||
        id.trim().lowercase().contains("forced")

internal fun playbackURL(urlString: String?): String? {
    if (urlString.isNullOrEmpty()) return null
    val uri = runCatching { URI(urlString) }.getOrNull() ?: return null
    return if (uri.scheme.isNullOrEmpty()) null else urlString
}

internal fun playbackContentKind(streamType: String?): PlaybackContentKind =
    when (streamType?.lowercase()) {
        StreamType.LIVE.rawValue -> PlaybackContentKind.LIVE
        StreamType.SERIES.rawValue -> PlaybackContentKind.SERIES
        else -> PlaybackContentKind.MOVIE
    }

internal fun PlayerManager.episodeMetadataSubtitle(episode: EpisodeData): String =
    strings[R.string.season_episode, episode.season ?: "1", episode.episodeNum ?: episode.episode ?: "1"]

/**
 * Each set episode field replaces the parent's; a parent without a stream type is treated as
 * series.
 */
internal fun playbackDetail(episode: EpisodeData, parent: ContentDetail): ContentDetail =
    parent.copy(
        streamType = parent.streamType ?: StreamType.SERIES.rawValue,
        streamUrl = episode.streamUrl ?: parent.streamUrl,
        image = episode.image ?: parent.image,
        duration = episode.runtime?.toString() ?: parent.duration,
        plot = episode.overview ?: parent.plot,
        releasedate = episode.airdate ?: parent.releasedate,
    )

internal fun youtubeTrailerIdentifier(rawValue: String): String? {
    val value = rawValue.trim()
    if (value.isEmpty()) return null
    // A bare value without URL separators is taken as the video id itself
    if (!value.contains(':') && !value.contains('/')) return value

    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val host = uri.host?.lowercase() ?: return null
    return when {
        host.contains("youtu.be") -> uri.path?.trim('/')?.takeIf { it.isNotEmpty() }
        // A v query value wins, as in watch?v=abc; otherwise the last non-empty path segment is
        // used, so /embed/abc gives "abc".
        host.contains("youtube.com") -> queryParameter(uri.rawQuery, "v")?.takeIf { it.isNotEmpty() }
            ?: uri.path?.split('/')?.lastOrNull { it.isNotEmpty() }
        else -> null
    }
}

/**
 * Values are not percent-decoded, only the first matching key counts, and a key with no '=' yields
 * an empty string.
 */
private fun queryParameter(rawQuery: String?, name: String): String? {
    if (rawQuery == null) return null
    return rawQuery.split('&')
        .map { it.substringBefore('=') to it.substringAfter('=', "") }
        .firstOrNull { (key, _) -> key == name }
        ?.second
}
