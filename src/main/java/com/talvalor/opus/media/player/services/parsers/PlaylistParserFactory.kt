/*
 * Builds M3U and Xtream playlist parsers, giving each the same injected transport and detail
 * provider so callers supply only source-specific values.
 */
package com.talvalor.opus.media.player.services.parsers

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PlaylistParserFactory @Inject constructor(
    private val transport: OkHttpParserTransport,
    private val detailProvider: NetworkDetailProvider,
) {
    fun m3u(
        url: String,
        lang: String,
        seasonName: (String) -> String,
    ): M3UParser = M3UParser(
        url,
        lang,
        transport,
        detailProvider,
        seasonName = seasonName,
    )

    /**
     * Source fields default to empty strings and rawURL to null, so callers can omit any they
     * lack; lang and seasonName remain required.
     */
    fun xtream(
        url: String = "",
        username: String = "",
        password: String = "",
        rawURL: String? = null,
        lang: String,
        seasonName: (String) -> String,
    ): XtreamParser = XtreamParser(
        url,
        username,
        password,
        rawURL,
        lang,
        transport,
        detailProvider,
        seasonName,
    )
}
