package com.talvalor.opus.media.player.services.parsers

/** The kind of content an M3U entry represents. */
sealed class M3UContentType {
    data object Live : M3UContentType()
    data object Movies : M3UContentType()
    /**
     * name groups episodes into one series. season and episode are later turned into strings.
     */
    data class Series(val name: String, val season: Int, val episode: Int) : M3UContentType()
}
