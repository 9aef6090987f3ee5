/*
 * Renders one lazy-grid cell by index. The item is cast to Playlist, and the card is marked
 * selected when its id equals selectedPlaylistId in the current PlaylistManager state. A click
 * opens that playlist through the view model.
 */
package com.talvalor.opus.media.player.ui.playlist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.talvalor.opus.media.player.models.Playlist
import com.talvalor.opus.media.player.stores.content.PlaylistManager

class PlaylistItemContent(
    val items: List<*>,
    val viewModel: PlaylistsViewModel,
    val playlistState: State<PlaylistManager.State>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val playlist = items[index] as Playlist
        val selected = playlist.id == playlistState.value.selectedPlaylistId
        PlaylistCard(playlist, selected) { viewModel.openPlaylist(playlist) }
    }
}
