package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.DetailResponse

/** Looks up [DetailResponse] details for a title. */
interface DetailProvider {
    /**
     * Suspends. A null result means no DetailResponse is returned for this title.
     */
    suspend fun getDetail(name: String, type: String, lang: String, tmdbId: Int?): DetailResponse?
}
