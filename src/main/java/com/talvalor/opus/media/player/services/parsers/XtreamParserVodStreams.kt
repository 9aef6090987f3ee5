/*
 * Passes only the triple's second list to getAllStreams with MOVIES, so movie categories must come
 * second.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

suspend fun XtreamParser.vodStreams(categories: Triple<List<Category>, List<Category>, List<Category>>): List<Category> {
    return getAllStreams(XtreamType.MOVIES, categories.second)
}
