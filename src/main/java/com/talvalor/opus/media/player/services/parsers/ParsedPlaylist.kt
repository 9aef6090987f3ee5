/*
 * Holds parsed playlist categories split into the live, vod and series lists.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

data class ParsedPlaylist(
    val live: List<Category>,
    val vod: List<Category>,
    val series: List<Category>
)
