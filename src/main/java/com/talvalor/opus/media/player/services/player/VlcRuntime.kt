/*
 * Guards libvlc for the player. isAvailable probes once under the lock: it adds this machine's
 * multiarch directory to JNA's search paths, lets vlcj's discovery run, then calls into libvlc
 * itself. The answer goes both into a cached field read under the lock and into Compose state for
 * screens. Factories sit in a map keyed by font size and guarded by the same lock, and callers
 * release old sizes only after their players are gone.
 */
package com.talvalor.opus.media.player.services.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.NativeLibrary
import com.talvalor.opus.media.player.core.Log
import java.io.File
import uk.co.caprica.vlcj.binding.lib.LibVlc
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/**
 * Process-wide libvlc access: one probe for the native library and one [MediaPlayerFactory] per
 * subtitle font size, since libvlc takes the font size only when a factory is created.
 * All members are safe to call from any thread.
 */
object VlcRuntime {
    private const val TAG = "VlcRuntime"

    private val lock = Any()
    private val factories = HashMap<Int, MediaPlayerFactory>()
    /**
     * Null means not yet probed. It is never reset, so a failed probe is not retried while the
     * process runs.
     */
    private var probed: Boolean? = null

    // Compose state, so a screen reading isAvailableOrUnknown() recomposes when the probe ends.
    private var availability by mutableStateOf<Boolean?>(null)

    /**
     * Loads libvlc once and caches the answer. Blocking: the first call may take a moment, so
     * the UI calls it off the main thread.
     */
    fun isAvailable(): Boolean = synchronized(lock) {
        // Later callers get the cached answer. Because the probe runs under the lock, concurrent
        // first callers wait for this single probe instead of starting their own.
        probed ?: probe().also {
            probed = it
            availability = it
        }
    }

    /** True until a probe has failed; never probes itself, so it is cheap during composition. */
    fun isAvailableOrUnknown(): Boolean = availability != false

    /** The factory for [fontSize], created on first use and kept until released. */
    fun factory(fontSize: Int): MediaPlayerFactory = synchronized(lock) {
        // One factory per size: asking for 24 twice returns the same instance, while asking for 28
        // creates a second factory alongside it.
        factories.getOrPut(fontSize) { MediaPlayerFactory("--freetype-fontsize=$fontSize") }
    }

    /** Releases the factories of every other font size, once their players are released. */
    fun releaseExcept(fontSize: Int) = synchronized(lock) {
        // The stale entries are copied into a new map first, so removing them from factories
        // inside the loop does not disturb the iteration.
        val stale = factories.filterKeys { it != fontSize }
        stale.forEach { (size, factory) ->
            factories.remove(size)
            // A failing release is swallowed, so the remaining stale factories are still released
            // and removed.
            runCatching { factory.release() }
        }
    }

    fun releaseAll() = synchronized(lock) {
        // Errors are swallowed per factory, and the map is cleared only after every release has
        // been tried.
        factories.values.forEach { runCatching { it.release() } }
        factories.clear()
    }

    private fun probe(): Boolean {
        // vlcj's discovery does not look in every Debian multiarch directory (aarch64 is
        // missing), so this machine's one is added to JNA's search path first.
        multiarchDir()?.let { dir ->
            NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), dir)
            NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), dir)
            // jna.library.path is extended only when the directory is missing from it, so repeated
            // probes never add duplicates. For example, "/opt/vlc" becomes
            // "/opt/vlc:/usr/lib/x86_64-linux-gnu" on Linux.
            val current = System.getProperty("jna.library.path")
            if (current.isNullOrEmpty()) {
                System.setProperty("jna.library.path", dir)
            } else if (dir !in current.split(File.pathSeparator)) {
                System.setProperty("jna.library.path", current + File.pathSeparator + dir)
            }
        }
        // A failed discovery is ignored; only the version call below decides availability.
        runCatching { NativeDiscovery().discover() }
        // Discovery only finds a directory; loading the library is the real test.
        return runCatching { LibVlc.libvlc_get_version() }
            .onSuccess { Log.i(TAG, "libvlc $it") }
            .onFailure { Log.w(TAG, "libvlc could not be loaded", it) }
            .isSuccess
    }

    private fun multiarchDir(): String? {
        // Returns null on non-Unix systems and for any os.arch other than the two mapped pairs.
        if (!RuntimeUtil.isNix()) return null
        val triplet = when (System.getProperty("os.arch")) {
            "aarch64", "arm64" -> "aarch64-linux-gnu"
            "amd64", "x86_64" -> "x86_64-linux-gnu"
            else -> return null
        }
        // Null when the directory does not exist, so no search path is touched.
        return "/usr/lib/$triplet".takeIf { File(it).isDirectory }
    }
}
