package com.talvalor.opus.media.player.services.parsers

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Carrega as categorias em paralelo e, com elas, os itens de live, vod e séries também em paralelo.
 */
internal suspend fun XtreamParser.getAll(): XtreamAllResult = coroutineScope {
    // Categorias carregadas em paralelo.
    val liveCatsDeferred = async { getLiveCategories() }
    val vodCatsDeferred = async { getMovieCategories() }
    val seriesCatsDeferred = async { getSeriesCategories() }

    // Inside coroutineScope, a failure in any request cancels the other requests and is rethrown
    // from getAll.
    val liveCategories = liveCatsDeferred.await()
    val movieCategories = vodCatsDeferred.await()
    val seriesCategories = seriesCatsDeferred.await()

    // A partir daqui os 3 carregamentos de itens também rodam em paralelo.
    val categoriesTriple = Triple(liveCategories, movieCategories, seriesCategories)
    // The item loads take all three category lists, so they start only after every category
    // request has finished.
    val liveDeferred = async { getLive(categoriesTriple) }
    val vodDeferred = async { getVod(categoriesTriple) }
    val seriesDeferred = async { getSeries(categoriesTriple) }

    XtreamAllResult(
        liveDeferred.await(),
        vodDeferred.await(),
        seriesDeferred.await()
    )
}
