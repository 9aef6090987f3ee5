package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Fetches the streams of ALL the given categories and puts each one into its own category.
 */
internal suspend fun XtreamParser.getStreams(
        categories: MutableList<Category>,
        type: XtreamType,
        promiseSize: Int
): List<Category> {
    if (categories.isEmpty()) return emptyList()

    // If there is only one category, no separate coroutine is needed.
    if (categories.size == 1) {
        val streams = fetchStreamsByCategory(type, categories[0].categoryId)
        return applyStreams(type, categories, listOf(streams))
    }

    // Batch size of at least 1
    val window = maxOf(1, promiseSize)

    // Batches are processed one after another; within each batch the categories are fetched in
    // parallel, keeping the order of the categories.
    val orderedStreams = ArrayList<List<JsonObject>>(categories.size)
    // At most window fetches run at once. For example, 5 categories with promiseSize 2 give
    // batches of 2, 2 and 1.
    for (batch in categories.chunked(window)) {
        orderedStreams.addAll(coroutineScope {
            batch.map { category ->
                async { fetchStreamsByCategory(type, category.categoryId) }
            }.awaitAll()
        })
    }

    // awaitAll keeps input order, so orderedStreams[i] holds the streams of categories[i].
    return applyStreams(type, categories, orderedStreams)
}
