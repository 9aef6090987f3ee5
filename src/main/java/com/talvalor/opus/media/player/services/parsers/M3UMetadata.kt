package com.talvalor.opus.media.player.services.parsers

/**
 * Metadata from the nearest #EXTINF tag above the media URL.
 */
data class M3UMetadata(
    val name: String,
    val groupTitle: String,
    val logo: String?
)
