/*
 * Binds a whole Playlist rather than an id; invoking delegates to the manager's conditional fetch,
 * whose result may be null.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.Playlist
import com.talvalor.opus.media.player.models.XtreamUserInfo

class XtreamUserInfoFetch internal constructor(private val manager: PlaylistManager, private val playlist: Playlist) {
    suspend operator fun invoke(): XtreamUserInfo? = manager.fetchXtreamUserInfoIfNeeded(playlist)
}
