/*
 * Builds a no-argument callback that starts live playback of the channel in a coroutine launched
 * on the given scope.
 */
package com.talvalor.opus.media.player.ui.epg

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal fun PlayChannelAction(
    scope: CoroutineScope,
    container: AppContainer,
    channel: Channel,
): () -> Unit = { scope.launch { playLiveChannelFromGuide(container, channel) } }
