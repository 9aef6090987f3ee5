package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Busca os streams de TODAS as categorias recebidas e distribui cada um na sua categoria.
 */
internal suspend fun XtreamParser.getStreams(
        categories: MutableList<Category>,
        type: XtreamType,
        promiseSize: Int
): List<Category> {
    if (categories.isEmpty()) return emptyList()

    // Se só houver uma categoria, não precisa de corrotina separada.
    if (categories.size == 1) {
        val streams = fetchStreamsByCategory(type, categories[0].categoryId)
        return applyStreams(type, categories, listOf(streams))
    }

    // Tamanho de lote de pelo menos 1
    val window = maxOf(1, promiseSize)

    // Lotes processados um após o outro; dentro de cada lote as categorias são buscadas em paralelo,
    // mantendo a ordem das categorias.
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
