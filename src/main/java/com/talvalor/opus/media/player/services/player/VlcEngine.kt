/*
 * Wraps a vlcj embedded media player behind the PlayerEngine interface. Calls become tasks that
 * run one at a time on one daemon thread, and vlcj events become StateFlow and SharedFlow updates
 * on the Swing event thread. open resets the published values, then on the command thread gets a
 * player for the requested subtitle font size, binds it to the attached Canvas and starts the URL
 * with per-media options. The read-only properties come from an immutable Snapshot that
 * refreshSnapshot builds on the command thread and publishes on the event thread, dropping results
 * from a player that has since been replaced. Aspect, fill and subtitle delay are kept in fields
 * so each new media gets them again.
 */
package com.talvalor.opus.media.player.services.player

import com.talvalor.opus.media.player.core.Log
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import java.awt.Canvas
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import uk.co.caprica.vlcj.media.TrackType
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.TrackDescription
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * VLC-based playback engine (vlcj).
 *
 * All vlcj calls are gathered on a single dedicated thread; state
 * updates are published on the EDT.
 */
class VlcEngine : PlayerEngine {

    override val kind: EngineKind = EngineKind.VLC

    private val _state = MutableStateFlow<EngineState>(EngineState.Idle)
    override val state: StateFlow<EngineState> = _state.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    override val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    override val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _videoSize = MutableStateFlow<EngineVideoSize?>(null)
    override val videoSize: StateFlow<EngineVideoSize?> = _videoSize.asStateFlow()

    /**
     * extraBufferCapacity 1 lets tryEmit return without suspending while one signal waits for a
     * slow collector; with replay 0, a signal sent while nobody collects is lost.
     */
    private val _firstFrameRendered = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val firstFrameRendered: SharedFlow<Unit> = _firstFrameRendered.asSharedFlow()

    private val _tracksChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val tracksChanged: SharedFlow<Unit> = _tracksChanged.asSharedFlow()

    /** The single thread on which vlcj commands run serially. */
    private val commands: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "opus-vlc-commands").apply { isDaemon = true }
    }

    /**
     * Written on the event thread and read by the getters from any thread; it is always replaced
     * whole, never changed in place.
     */
    @Volatile
    private var snapshot = Snapshot()

    /**
     * Set on the command thread in playerFor and cleared in release; while it is null every
     * command() block does nothing.
     */
    @Volatile
    private var mediaPlayer: EmbeddedMediaPlayer? = null

    /** The font size [mediaPlayer] was created with. -1: not created yet. */
    @Volatile
    private var configuredFontSize = -1

    /**
     * Once true, open returns at once and playerFor releases any player it has just created
     * instead of keeping it.
     */
    @Volatile
    private var released = false

    /**
     * The canvas given to attach, which may not be displayable yet; ensureSurface polls it until
     * it is.
     */
    @Volatile
    private var canvas: Canvas? = null

    /** The drawing surface currently attached to the current media player. */
    private var attachedCanvas: Canvas? = null

    /** Completion callback of the pending seek. */
    private var pendingSeekCompletion: ((Boolean) -> Unit)? = null

    /**
     * Each new engine becomes current; release clears current only if it still points at this
     * engine, so a newer engine stays current.
     */
    init {
        current = this
    }

    /**
     * These getters return the last published snapshot, so they can lag behind vlcj until the next
     * refresh or event handler updates it.
     */
    override val isSeekable: Boolean get() = snapshot.isSeekable
    override val isPlaying: Boolean get() = snapshot.isPlaying
    override val audioTracks: List<EngineTrack> get() = snapshot.audioTracks
    override val subtitleTracks: List<EngineTrack> get() = snapshot.subtitleTracks
    override val selectedAudioTrackId: String? get() = snapshot.selectedAudioTrackId
    override val selectedSubtitleTrackId: String? get() = snapshot.selectedSubtitleTrackId

    /**
     * vlcj calls these handlers on its own threads; each one hops to the event thread through
     * onEdt, so every event-driven write to the flows and the snapshot happens there.
     */
    private val listener = object : MediaPlayerEventAdapter() {
        override fun opening(mediaPlayer: MediaPlayer) = onEdt {
            _state.value = EngineState.Opening
        }

        override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) = onEdt {
            handleBuffering(newCache)
        }

        // Reaching playing counts as success for a pending seek, then a refresh picks up tracks,
        // length and video size.
        override fun playing(mediaPlayer: MediaPlayer) = onEdt {
            _state.value = EngineState.Playing
            snapshot = snapshot.copy(isPlaying = true)
            completePendingSeek(true)
            refreshSnapshot()
        }

        override fun paused(mediaPlayer: MediaPlayer) = onEdt {
            snapshot = snapshot.copy(isPlaying = false)
            _state.value = EngineState.Paused
        }

        override fun stopped(mediaPlayer: MediaPlayer) = onEdt {
            snapshot = snapshot.copy(isPlaying = false)
            // Error and Ended are kept, so the stop that follows a failure or the end of media
            // does not hide them behind Idle.
            if (_state.value !is EngineState.Error && _state.value !is EngineState.Ended) {
                _state.value = EngineState.Idle
            }
        }

        override fun finished(mediaPlayer: MediaPlayer) = onEdt {
            _state.value = EngineState.Ended
        }

        override fun error(mediaPlayer: MediaPlayer) = onEdt {
            // A pending seek is reported as failed before the error state is published.
            completePendingSeek(false)
            _state.value = EngineState.Error(null)
        }

        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) = onEdt {
            handleTimeChanged(newTime)
        }

        override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) = onEdt {
            _durationMs.value = newLength.coerceAtLeast(0L)
        }

        override fun seekableChanged(mediaPlayer: MediaPlayer, newSeekable: Int) = onEdt {
            snapshot = snapshot.copy(isSeekable = newSeekable != 0)
        }

        override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) = onEdt {
            // firstFrameRendered fires only once per open, because open resets didReportVout and
            // only the first event with an output count above zero sets it.
            if (newCount > 0) {
                refreshSnapshot()
                if (!didReportVout) {
                    didReportVout = true
                    _firstFrameRendered.tryEmit(Unit)
                }
            }
        }

        // All three stream events go through tracksMayHaveChanged, so tracksChanged is emitted
        // only after the new track lists are in the snapshot.
        override fun elementaryStreamAdded(mediaPlayer: MediaPlayer, type: TrackType, id: Int) =
            tracksMayHaveChanged()

        override fun elementaryStreamDeleted(mediaPlayer: MediaPlayer, type: TrackType, id: Int) =
            tracksMayHaveChanged()

        override fun elementaryStreamSelected(mediaPlayer: MediaPlayer, type: TrackType, id: Int) =
            tracksMayHaveChanged()
    }

    /**
     * Monotonic millisecond stamp of the last published position, used by the throttle in
     * handleTimeChanged.
     */
    private var lastPositionEmitMs = 0L
    private var didReportVout = false

    private fun tracksMayHaveChanged() {
        onEdt {
            refreshSnapshot { _tracksChanged.tryEmit(Unit) }
        }
    }

    /**
     * The published values are reset at once, before the command thread does any work; a pending
     * seek is dropped without its callback being called.
     */
    override fun open(params: EngineOpenParams) {
        if (released) return
        pendingSeekCompletion = null
        didReportVout = false
        snapshot = Snapshot()
        _videoSize.value = null
        _positionMs.value = 0L
        _durationMs.value = 0L
        _state.value = EngineState.Opening

        enqueue {
            val player = playerFor(params) ?: return@enqueue
            ensureSurface(player)

            // A reused player is stopped first so the previous media ends before the new one
            // starts.
            player.controls().stop()
            // Per-media options with a leading colon; for example bufferMs 1500 gives
            // ":network-caching=1500". Hardware decoding is read from the prefs on every open, so
            // a changed setting takes effect at the next open.
            val options = buildList {
                add(":network-caching=${params.bufferMs}")
                add(":http-user-agent=${params.userAgent}")
                add(":subsdec-encoding=UTF-8")
                add(
                    if (DesktopPrefs.value.hardwareDecoding) {
                        ":avcodec-hw=any"
                    } else {
                        ":avcodec-hw=none"
                    }
                )
                if (params.isLive) {
                    add(":http-reconnect=true")
                }
            }.toTypedArray()
            val started = player.media().play(params.url, *options)
            // If play returns false, the state becomes Error("media"), but the delay and aspect
            // below are still applied.
            if (!started) {
                onEdt { _state.value = EngineState.Error("media") }
            }
            // Apply the current subtitle delay.
            player.subpictures().setDelay(subtitleDelayMs * 1000)
            // The stored aspect mode is applied again for the new media.
            applyAspect(player)
        }
    }

    /**
     * Current aspect mode: "auto" (natural ratio; window ratio when fill is on) ·
     * "stretch" · "fill" (crop) · or a ratio string such as "16:9".
     */
    @Volatile
    var aspectMode: String = DesktopPrefs.value.aspectRatio
        /**
         * Changed only through setAspect; applyAspect reads it on the command thread.
         */
        private set

    /** Active subtitle delay (ms). */
    @Volatile
    var subtitleDelayMs: Long = 0L
        /**
         * Kept so each open applies it again; vlcj takes microseconds, so 250 ms is passed as
         * 250000.
         */
        private set

    /** If the window is resized, reapply the modes that depend on the window ratio. */
    private val resizeListener = object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) {
            // Runs on the event thread and applies the mode again for every case except plain auto
            // with fill off.
            if (aspectMode != "auto" || fill) applyFill()
        }
    }

    /** Applies the current aspect mode to the player. */
    private fun applyAspect(player: EmbeddedMediaPlayer) {
        // The ratio comes from the bound canvas size in pixels; for example 1280x720 gives
        // "1280:720". It is null when there is no canvas or one side is zero.
        val target = attachedCanvas
        val windowRatio = if (target != null && target.width > 0 && target.height > 0) {
            "${target.width}:${target.height}"
        } else {
            null
        }
        when (aspectMode) {
            "stretch" -> {
                player.video().setCropGeometry(null)
                player.video().setAspectRatio(windowRatio)
            }
            "auto" -> {
                player.video().setCropGeometry(null)
                // the natural ratio is kept; with fill on, the window ratio is used
                player.video().setAspectRatio(if (fill) windowRatio else null)
            }
            "fill" -> {
                // Resets the aspect and crops to the window ratio, so the video covers the whole
                // surface.
                player.video().setAspectRatio(null)
                player.video().setCropGeometry(windowRatio)
            }
            else -> {
                // explicit ratio string
                player.video().setCropGeometry(null)
                // Any other string goes to vlcj unchanged, for example "16:9".
                player.video().setAspectRatio(aspectMode)
            }
        }
    }

    /**
     * The mode is stored first, so it takes effect at the next open or resize even when no player
     * exists yet.
     */
    fun setAspect(mode: String) {
        aspectMode = mode
        command { applyAspect(it) }
    }

    /**
     * Same pattern as setAspect: stored for later opens, and applied now in microseconds if a
     * player exists.
     */
    fun setSubtitleDelay(ms: Long) {
        subtitleDelayMs = ms
        command { it.subpictures().setDelay(ms * 1000) }
    }

    override fun play() = command { it.controls().play() }

    /**
     * setPause(true) does not toggle, so repeated calls leave the player paused.
     */
    override fun pause() = command { it.controls().setPause(true) }

    /**
     * With no player the seek fails at once. Otherwise the callback runs later with true on the
     * next timeChanged or playing event, or with false on error.
     */
    override fun seekTo(positionMs: Long, onComplete: ((Boolean) -> Unit)?) {
        if (mediaPlayer == null) {
            onComplete?.invoke(false)
            return
        }
        // A seek that is still pending is reported as failed before the new one replaces it.
        pendingSeekCompletion?.invoke(false)
        pendingSeekCompletion = onComplete
        command {
            // Negative targets are clamped to 0.
            it.controls().setTime(positionMs.coerceAtLeast(0L))
        }
    }

    /**
     * The pending seek is dropped without a callback, and Idle is published at once instead of
     * waiting for the stopped event.
     */
    override fun stop() {
        pendingSeekCompletion = null
        command { it.controls().stop() }
        _state.value = EngineState.Idle
    }

    override fun selectAudioTrack(id: String?) {
        // Ids are the numeric vlcj ids made by toEngineTrack; null or non-numeric text becomes -1,
        // which disables the track type.
        val trackId = id?.toIntOrNull() ?: DISABLED_TRACK
        command { it.audio().setTrack(trackId) }
    }

    override fun selectSubtitleTrack(id: String?) {
        val trackId = id?.toIntOrNull() ?: DISABLED_TRACK
        command { it.subpictures().setTrack(trackId) }
    }

    /**
     * The resize listener moves from the old canvas to the new one; binding the surface is left to
     * the command thread and skipped if this canvas is already bound.
     */
    override fun attach(container: Canvas) {
        canvas?.removeComponentListener(resizeListener)
        container.addComponentListener(resizeListener)
        canvas = container
        enqueue {
            val player = mediaPlayer ?: return@enqueue
            if (attachedCanvas === container) return@enqueue
            ensureSurface(player)
        }
    }

    /**
     * Only forgets the canvas and stops resize handling; the player's video surface and
     * attachedCanvas are not changed.
     */
    override fun detach() {
        canvas?.removeComponentListener(resizeListener)
        canvas = null
    }

    override fun setVideoFill(fill: Boolean) {
        this.fill = fill
        applyFill()
    }

    /**
     * A second call returns at once.
     */
    override fun release() {
        if (released) return
        released = true
        pendingSeekCompletion = null
        // mediaPlayer is cleared before queuing, so commands that run later see null and do
        // nothing.
        val instance = mediaPlayer
        mediaPlayer = null
        // A canvas still attached keeps no listener that points at this released engine.
        canvas?.removeComponentListener(resizeListener)
        canvas = null
        // The teardown runs after the commands already queued; shutdown still runs queued tasks
        // but rejects new ones, and enqueue ignores those.
        enqueue {
            if (instance != null) {
                // Each step is wrapped on its own, so one failure does not skip the later steps.
                runCatching { instance.events().removeMediaPlayerEventListener(listener) }
                runCatching { instance.controls().stop() }
                runCatching { instance.release() }
            }
        }
        commands.shutdown()
        _state.value = EngineState.Idle
        if (current === this) {
            current = null
        }
    }

    /**
     * Releases, then waits at most [timeoutMs] for the command queue to finish.
     */
    fun releaseAndWait(timeoutMs: Long) {
        // Blocks the caller for up to timeoutMs. The result of awaitTermination and any
        // interruption are ignored.
        release()
        runCatching { commands.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS) }
    }

    /**
     * Set by setVideoFill; read by applyAspect on the command thread and by the resize listener.
     */
    private var fill = false

    /**
     * Returns a player with the requested font size; if the size changes, creates
     * a new one and releases the old one. Runs on the command thread.
     */
    private fun playerFor(params: EngineOpenParams): EmbeddedMediaPlayer? {
        // The size is truncated and kept at 1 or more, for example 18.7 gives 18 and 0.5 gives 1;
        // an equal size reuses the current player.
        val wantedFontSize = params.subtitleFontSize.toInt().coerceAtLeast(1)
        val existing = mediaPlayer
        if (existing != null && configuredFontSize == wantedFontSize) {
            return existing
        }

        // The runtime is checked only when a new player is needed.
        if (!VlcRuntime.isAvailable()) {
            onEdt { _state.value = EngineState.Error("vlc") }
            return null
        }

        val previous = mediaPlayer
        val created = VlcRuntime.factory(wantedFontSize)
            .mediaPlayers()
            .newEmbeddedMediaPlayer()
        created.events().addMediaPlayerEventListener(listener)

        // release may run while the player is being created; in that case the new player is
        // released and never published.
        if (released) {
            created.release()
            return null
        }
        mediaPlayer = created
        configuredFontSize = wantedFontSize
        // Cleared so that ensureSurface binds the canvas to the new player.
        attachedCanvas = null

        if (previous != null) {
            runCatching { previous.events().removeMediaPlayerEventListener(listener) }
            runCatching { previous.controls().stop() }
            runCatching { previous.release() }
            // Called only when an older player was replaced, and given the font size that is still
            // in use.
            VlcRuntime.releaseExcept(wantedFontSize)
        }
        return created
    }

    /**
     * Attaches [canvas] to [player] as the video surface once it is displayable;
     * waits at most [SURFACE_WAIT_SECONDS] seconds. If playback is under way when the
     * surface changes, restarts the player and keeps the position.
     */
    private fun ensureSurface(player: EmbeddedMediaPlayer) {
        // A drawing surface that is not displayable yet is not attached to the player.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(SURFACE_WAIT_SECONDS)
        // Polls every 20 ms for up to 3 seconds, which is about 150 checks. The command thread is
        // blocked meanwhile, so every other queued command waits.
        while (System.nanoTime() < deadline) {
            val c = canvas
            if (c != null && c.isDisplayable) {
                if (attachedCanvas !== c) {
                    val surface = VlcRuntime.factory(configuredFontSize)
                        .videoSurfaces()
                        .newVideoSurface(c)
                    player.videoSurface().set(surface)
                    // Status is read after the new surface is set; a running player is restarted
                    // so it draws on the new surface, and the time is restored only if it was
                    // above zero.
                    val wasPlaying = player.status().isPlaying
                    val timeMs = player.status().time()
                    attachedCanvas = c
                    if (wasPlaying) {
                        player.controls().stop()
                        player.controls().play()
                        if (timeMs > 0) {
                            player.controls().setTime(timeMs)
                        }
                    }
                }
                return
            }
            Thread.sleep(SURFACE_POLL_MS)
        }
        // After the deadline only a warning is logged; open goes on and plays without a bound
        // surface.
        Log.w(TAG, "video yüzeyi hazır değil")
    }

    private fun applyFill() = command { applyAspect(it) }

    /** If there is a current media player, runs [block] with it on the command thread. */
    private fun command(block: (EmbeddedMediaPlayer) -> Unit) {
        enqueue { mediaPlayer?.let(block) }
    }

    /**
     * Every vlcj call goes through this queue, so commands run in the order they were submitted.
     */
    private fun enqueue(block: () -> Unit) {
        try {
            // IllegalStateException is caught before RuntimeException, its supertype, so it sets
            // the error state without logging; other runtime exceptions are logged as well. Errors
            // are not caught.
            commands.execute {
                try {
                    block()
                } catch (e: IllegalStateException) {
                    // State error: switch to the error state without logging.
                    onEdt { _state.value = EngineState.Error(e.message) }
                } catch (e: RuntimeException) {
                    Log.e(TAG, "VLC komutu başarısız", e)
                    onEdt { _state.value = EngineState.Error(e.message) }
                }
            }
        } catch (_: RejectedExecutionException) {
            // ignored on shutdown
        }
    }

    /** Refreshes the track list, selection, position and video size on the dedicated thread. */
    private fun refreshSnapshot(afterRefresh: () -> Unit = {}) {
        // All vlcj reads happen on the command thread; afterRefresh runs on the event thread only
        // when the result is published.
        enqueue {
            val player = mediaPlayer ?: return@enqueue
            // Entries with id -1, the value used to disable a track, are left out so the lists
            // hold only real tracks.
            val audio = player.audio().trackDescriptions()
                .orEmpty()
                .filter { it.id() != DISABLED_TRACK }
                .map { it.toEngineTrack() }
            val subtitles = player.subpictures().trackDescriptions()
                .orEmpty()
                .filter { it.id() != DISABLED_TRACK }
                .map { it.toEngineTrack() }
            val seekable = player.status().isSeekable
            val playing = player.status().isPlaying
            // A negative selection means nothing is selected and becomes null.
            val selectedAudio = player.audio().track()
                .takeIf { it >= 0 }
                ?.toString()
            val selectedSubtitle = player.subpictures().track()
                .takeIf { it >= 0 }
                ?.toString()
            val newSnapshot = Snapshot(
                isSeekable = seekable,
                isPlaying = playing,
                audioTracks = audio,
                subtitleTracks = subtitles,
                selectedAudioTrackId = selectedAudio,
                selectedSubtitleTrackId = selectedSubtitle
            )
            val position = player.status().time().coerceAtLeast(0L)
            val length = player.status().length().coerceAtLeast(0L)
            val videoDimension = player.video().videoDimension()
            // Info of the first video track, for the frame rate; null if it cannot be read.
            val videoTrack = runCatching { player.media().info()?.videoTracks()?.firstOrNull() }
                .getOrNull()
            onEdt {
                // Results are dropped if the player was replaced or released in the meantime;
                // afterRefresh does not run then.
                if (mediaPlayer !== player) return@onEdt
                snapshot = newSnapshot
                _positionMs.value = position
                _durationMs.value = length
                // The video size changes only when both sides are known; otherwise the previous
                // value stays, and open resets it to null.
                if (videoDimension != null && videoDimension.width > 0 && videoDimension.height > 0) {
                    // Frame rate is rate divided by base, for example 30000/1001 gives about
                    // 29.97; it is null when the base is 0 or no track info is available.
                    val fps = videoTrack
                        ?.takeIf { it.frameRateBase() > 0 }
                        ?.let { it.frameRate().toDouble() / it.frameRateBase() }
                    _videoSize.value = EngineVideoSize(videoDimension.width, videoDimension.height, fps)
                }
                afterRefresh()
            }
        }
    }

    private fun TrackDescription.toEngineTrack(): EngineTrack {
        val raw = description().orEmpty()
        // The language is the text inside the first square brackets, for example "Track 1 -
        // [English]" gives "English", and null when there are none; the name keeps the full
        // description.
        val language = Regex("""\[([^\]]+)]""").find(raw)?.groupValues?.get(1)
        return EngineTrack(id = id().toString(), name = raw, language = language)
    }

    private fun handleBuffering(newCache: Float) {
        // Below 100 the state becomes Buffering unless paused. At 100 the state returns to Playing
        // only if it was Buffering and the snapshot says playing. For example 42.0 while playing
        // gives Buffering, and a later 100 gives Playing.
        if (newCache < BUFFERING_COMPLETE && _state.value !is EngineState.Paused) {
            _state.value = EngineState.Buffering
        } else if (_state.value is EngineState.Buffering && snapshot.isPlaying) {
            _state.value = EngineState.Playing
        }
    }

    private fun handleTimeChanged(timeMs: Long) {
        // At most one position update is published every 500 ms; events at 0, 250 and 500 ms
        // publish the first and third. Skipped values are not published later.
        val now = System.nanoTime() / NANOS_PER_MILLI
        if (now - lastPositionEmitMs >= POSITION_THROTTLE_MS) {
            lastPositionEmitMs = now
            _positionMs.value = timeMs.coerceAtLeast(0L)
        }
        // Every time event completes a pending seek, even when the position itself was throttled.
        completePendingSeek(true)
    }

    private fun completePendingSeek(finished: Boolean) {
        val completion = pendingSeekCompletion ?: return
        // Cleared before the call, so a callback that starts a new seek keeps its own completion.
        pendingSeekCompletion = null
        completion(finished)
    }

    private fun onEdt(block: () -> Unit) {
        // Runs inline when already on the event thread, which keeps the caller's order; otherwise
        // the block is queued.
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
    }

    /**
     * Immutable, so a reader always sees one consistent set of values.
     */
    private data class Snapshot(
        val isSeekable: Boolean = false,
        val isPlaying: Boolean = false,
        val audioTracks: List<EngineTrack> = emptyList(),
        val subtitleTracks: List<EngineTrack> = emptyList(),
        val selectedAudioTrackId: String? = null,
        val selectedSubtitleTrackId: String? = null,
    )

    companion object {
        const val TAG = "VlcEngine"
        /**
         * The track id vlcj uses for "disabled"; it is also filtered out of the track lists.
         */
        const val DISABLED_TRACK = -1
        /**
         * The buffering percentage that counts as full.
         */
        const val BUFFERING_COMPLETE = 100f
        const val POSITION_THROTTLE_MS = 500L
        const val NANOS_PER_MILLI = 1_000_000L
        const val SURFACE_WAIT_SECONDS = 3L
        const val SURFACE_POLL_MS = 20L

        /**
         * The most recently created VLC engine that has not been released yet (null if none).
         */
        @Volatile
        var current: VlcEngine? = null
            private set
    }
}
