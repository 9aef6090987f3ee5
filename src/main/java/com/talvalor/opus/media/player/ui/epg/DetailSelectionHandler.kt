/*
 * Returns a callback that writes the given listing, paired with this channel, into shared Compose
 * state for its readers.
 */
package com.talvalor.opus.media.player.ui.epg

import androidx.compose.runtime.MutableState
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing

@Suppress("FunctionName")
internal fun DetailSelectionHandler(
    channel: Channel,
    detailDelegate: MutableState<Pair<Channel, EPGListing>?>,
): (EPGListing) -> Unit = { detailDelegate.value = channel to it }
