/*
 * Fetches the series categories by calling getCategories with the SERIES type.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

suspend fun XtreamParser.seriesCategories(): List<Category> {
    return getCategories(XtreamType.SERIES)
}
