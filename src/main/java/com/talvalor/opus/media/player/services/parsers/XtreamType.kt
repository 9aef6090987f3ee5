/*
 * Maps each content kind to the player API actions fetching its categories and streams.
 */
package com.talvalor.opus.media.player.services.parsers

enum class XtreamType(
    val categoryAction: String,
    val streamAction: String
) {
    LIVE("get_live_categories", "get_live_streams"),
    MOVIES("get_vod_categories", "get_vod_streams"),
    SERIES("get_series_categories", "get_series")
}
