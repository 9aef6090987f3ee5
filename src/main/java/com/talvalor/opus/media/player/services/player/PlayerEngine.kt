/*
 * Defines what a native engine offers: opening with parameters, playback control, track selection
 * and rendering into an AWT Canvas. Current values are StateFlows, and one-off events such as the
 * first rendered frame or changed track lists are SharedFlows.
 */
package com.talvalor.opus.media.player.services.player

import java.awt.Canvas
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A native media engine.
 *
 * [attach] binds the engine's video output to a host [Canvas].
 */
interface PlayerEngine {
    val kind: EngineKind
    val state: StateFlow<EngineState>
    val positionMs: StateFlow<Long>
    val durationMs: StateFlow<Long>
    val videoSize: StateFlow<EngineVideoSize?>
    val firstFrameRendered: SharedFlow<Unit>
    val tracksChanged: SharedFlow<Unit>
    val isSeekable: Boolean
    val isPlaying: Boolean

    val audioTracks: List<EngineTrack>
    val subtitleTracks: List<EngineTrack>
    val selectedAudioTrackId: String?
    val selectedSubtitleTrackId: String?

    fun open(params: EngineOpenParams)
    fun play()
    fun pause()
    /**
     * When supplied, onComplete receives a Boolean reporting the outcome of the seek.
     */
    fun seekTo(positionMs: Long, onComplete: ((Boolean) -> Unit)? = null)
    fun stop()
    fun selectAudioTrack(id: String?)
    fun selectSubtitleTrack(id: String?)

    fun attach(container: Canvas)
    fun detach()

    /** Whether the video should fill its container. */
    fun setVideoFill(fill: Boolean)

    fun release()
}
