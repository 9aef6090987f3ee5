/*
 * Renders one guide row per lazy list index: the channel at that index goes to GuideRow with the
 * shared day bounds, current time, timeline scroll state and remembered play and detail handlers.
 */
package com.talvalor.opus.media.player.ui.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing
import kotlinx.coroutines.CoroutineScope

class GuideItemContent(
    private val items: List<Channel>,
    private val dayStart: Long,
    private val dayEnd: Long,
    private val now: Long,
    private val timeline: ScrollState,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val dayOffset: MutableState<Int>,
    private val detail: MutableState<Pair<Channel, EPGListing>?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Rebuilt only when scope, container or channel changes, so recomposition reuses the same
        // action.
        val onClick = remember(scope, container, channel) {
            PlayChannelAction(scope, container, channel)
        }
        val onDetail = remember(channel) {
            DetailSelectionHandler(channel, detail)
        }
        // The flag is true only when dayOffset is zero; reading it here recomposes the row when
        // the offset changes.
        GuideRow(channel, dayStart, dayEnd, now, dayOffset.value == 0, timeline, onClick, onDetail)
    }
}
