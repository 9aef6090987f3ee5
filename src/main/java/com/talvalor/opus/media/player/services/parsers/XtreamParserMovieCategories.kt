/*
 * Fetches the movie categories by calling getCategories with the MOVIES type.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category

suspend fun XtreamParser.movieCategories(): List<Category> {
    return getCategories(XtreamType.MOVIES)
}
