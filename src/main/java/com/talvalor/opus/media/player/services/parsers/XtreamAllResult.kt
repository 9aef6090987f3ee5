/*
 * Holds the live, VOD and series category lists together as one result.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

data class XtreamAllResult(
    val live: List<Category>,
    val vod: List<Category>,
    val series: List<Category>,
)
