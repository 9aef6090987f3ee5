/*
 * Holds an injected playback engine controller and navigation coordinator for a live player route,
 * and adds no behaviour of its own.
 */
package com.talvalor.opus.media.player.ui.player.live

import androidx.lifecycle.ViewModel
import com.talvalor.opus.media.player.stores.playback.PlaybackEngineController
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import javax.inject.Inject

class LivePlayerRouteViewModel @Inject constructor(
    val engineController: PlaybackEngineController,
    val coordinator: NavigationCoordinator,
) : ViewModel()
