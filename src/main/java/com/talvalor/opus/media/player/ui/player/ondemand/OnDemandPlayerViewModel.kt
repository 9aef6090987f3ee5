package com.talvalor.opus.media.player.ui.player.ondemand

/**
 * "off" and "-1" mean no track selected — normalise to null.
 */
fun normalizedTrackID(id: String?): String? =
    if (id == null || id == "off" || id == "-1") null else id
