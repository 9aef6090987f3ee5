/*
 * Passes only the triple's first list to getAllStreams with LIVE, so live categories must come
 * first.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

suspend fun XtreamParser.liveStreams(categories: Triple<List<Category>, List<Category>, List<Category>>): List<Category> {
    return getAllStreams(XtreamType.LIVE, categories.first)
}
