package com.talvalor.opus.media.player.services.parsers

/** A single parsed playlist entry. */
data class M3UPlaylistItem(
    val name: String,
    val url: String,
    val groupTitle: String,
    val logo: String?,
)
