/*
 * Maps a list position to a key by taking the season at that index and applying key.
 */
package com.talvalor.opus.media.player.ui.detail

import com.talvalor.opus.media.player.models.SeasonData

internal class SeasonKeyAt(
    private val key: (SeasonData) -> Any,
    private val items: List<SeasonData>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
