/*
 * Passes only the triple's third list to getAllStreams with SERIES, so series categories must come
 * third.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

suspend fun XtreamParser.seriesStreams(categories: Triple<List<Category>, List<Category>, List<Category>>): List<Category> {
    return getAllStreams(XtreamType.SERIES, categories.third)
}
