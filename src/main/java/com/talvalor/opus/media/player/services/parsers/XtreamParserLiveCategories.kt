/*
 * Fetches the live categories by calling getCategories with the LIVE type.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

suspend fun XtreamParser.liveCategories(): List<Category> {
    return getCategories(XtreamType.LIVE)
}
