package com.talvalor.opus.media.player.models.playback

import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import java.net.URI
import java.net.URISyntaxException

/**
 * Immutable runtime view over a series queue with a movable playable cursor.
 *
 * Invariants:
 * - [currentIndex] always points at [currentEpisode].
 * - [nextEpisode], when present, is the next playable episode after [currentIndex].
 */
class SeriesPlaybackContext private constructor(
    val parent: ContentDetail,
    val episodes: List<EpisodeData>,
    val currentIndex: Int
) {
    val currentEpisode: EpisodeData get() = episodes[currentIndex]

    /** Next truly playable episode after the cursor, or null at the logical end. */
    val nextEpisode: EpisodeData? get() = getNextPlayableIndex()?.let { episodes[it] }

    /** Returns a copy advanced to the next playable episode, or null when there is none. */
    fun advanced(): SeriesPlaybackContext? {
        val nextIndex = getNextPlayableIndex() ?: return null
        return SeriesPlaybackContext(parent, episodes, nextIndex)
    }

    private fun getNextPlayableIndex(): Int? {
        // A cursor on the last episode has nothing after it. The scan below would also give null,
        // so this only returns early.
        if (currentIndex + 1 !in 0 until episodes.size) return null
        // Unplayable entries are skipped, not treated as the end. For example, with the cursor at
        // 2, episode 3 unplayable and episode 4 playable, the result is 4.
        return ((currentIndex + 1) until episodes.size).firstOrNull { index ->
            episodes[index].isPlayable
        }
    }

    /**
     * Of the parent, only streamId and name are compared. Episodes are compared by URL, or by ID
     * when the URL is empty, so contexts rebuilt from re-fetched data with the same URLs are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        val rhs = other as? SeriesPlaybackContext ?: return false
        return parent.streamId == rhs.parent.streamId &&
            parent.name == rhs.parent.name &&
            currentIndex == rhs.currentIndex &&
            episodes.map { it.playbackIdentity } == rhs.episodes.map { it.playbackIdentity }
    }

    /**
     * This must use the same fields as equals, or hashed collections misbehave.
     */
    override fun hashCode(): Int {
        var result = parent.streamId.hashCode()
        result = 31 * result + parent.name.hashCode()
        result = 31 * result + currentIndex
        result = 31 * result + episodes.map { it.playbackIdentity }.hashCode()
        return result
    }

    companion object {
        fun create(
            parent: ContentDetail,
            seasons: List<SeasonData>,
            currentEpisode: EpisodeData
        ): SeriesPlaybackContext? {
            // Seasons are flattened in the given order, and a null episode list adds nothing. The
            // cursor indexes this flat list across all seasons.
            val episodes = seasons.flatMap { it.episodes.orEmpty() }
            // The first match wins, so a duplicated episode resolves to its earliest position.
            val index = episodes.indexOfFirst { it.matchesPlaybackEpisode(currentEpisode) }
            if (index !in episodes.indices) return null
            return SeriesPlaybackContext(parent, episodes, index)
        }

        /** Matches by stream URL when present, falling back to the episode ID. */
        private fun EpisodeData.matchesPlaybackEpisode(other: EpisodeData): Boolean {
            val leftUrl = streamUrl
            val rightUrl = other.streamUrl
            // Empty URLs never match. When the URLs differ, equal IDs still count as a match.
            if (!leftUrl.isNullOrEmpty() && leftUrl == rightUrl) return true
            return id == other.id
        }

        private val EpisodeData.playbackIdentity: String?
            get() = streamUrl?.takeIf { it.isNotEmpty() } ?: id

        private val EpisodeData.isPlayable: Boolean
            get() {
                // Playable means a non-empty URL that java.net.URI accepts as syntax. Nothing is
                // fetched.
                val url = streamUrl ?: return false
                if (url.isEmpty()) return false
                return try {
                    URI(url)
                    true
                } catch (ignored: URISyntaxException) {
                    false
                }
            }
    }
}
