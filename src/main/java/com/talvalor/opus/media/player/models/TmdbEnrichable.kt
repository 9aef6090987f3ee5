package com.talvalor.opus.media.player.models

/**
 * Shared contract for any source record that can be enriched with TMDB metadata.
 */
interface TmdbEnrichable {
    /**
     * All nullable; rating and releasedate are raw strings, so consumers parse them themselves.
     */
    val name:        String?
    val logo:        String?
    val image:       String?
    val backdrop:    String?
    val cast:        String?
    val director:    String?
    val genre:       String?
    val plot:        String?
    val rating:      String?
    val releasedate: String?
    val trailer:     String?
    val externalIds: ExternalIDs?
}
