/*
 * Holds the video content rectangle as Compose state, starting empty until something assigns it.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

class VideoLayoutState { var contentRect by mutableStateOf(Rect.Zero) }
