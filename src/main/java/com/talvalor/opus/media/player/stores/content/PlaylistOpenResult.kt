package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.Playlist

sealed interface PlaylistOpenResult {
    // Only a successful open counts; Locked and Failed do not.
    val didOpen: Boolean
        get() = this is Opened

    data object Opened : PlaylistOpenResult
    /**
     * Only Locked carries a payload: the playlist that did not open.
     */
    data class Locked(val playlist: Playlist) : PlaylistOpenResult
    data object Failed : PlaylistOpenResult
}
