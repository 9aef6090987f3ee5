/*
 * Fetches electronic program guide listings for streams of the selected playlist and caches them,
 * but only when that playlist is Xtream. Every lookup goes through fetchEPG, which tries layers in
 * order: an in-memory map, a JSON file on disk (full guides only), a request already running for
 * the same key, and finally an HTTP download. Downloads are capped by a semaphore and run in the
 * manager's own scope. Each result gets an expiry that depends on its kind and on whether it came
 * back empty. reset clears every layer and cancels requests that are still running.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.core.AppPaths
import com.talvalor.opus.media.player.core.network.opusJson
import com.talvalor.opus.media.player.models.EPGListing
import com.talvalor.opus.media.player.models.EPGResponse
import dagger.Lazy
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class EPGManager @Inject constructor(
    private val httpClient: OkHttpClient,
    private val playlistManager: Lazy<PlaylistManager>,
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the others. Handlers launched here
     * run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guide files live under dataDir/cache/EPG, in one folder per playlist.
     */
    private val diskCache = DiskCache(File(File(AppPaths.dataDir, "cache"), DISK_DIRECTORY))
    /**
     * Sets how many listings getCurrentAndNextEPGs returns, and the limit sent for short requests.
     * The limit is part of CacheKey, so changing it bypasses entries cached under the old value.
     */
    private val _epgCount = MutableStateFlow(DEFAULT_EPG_COUNT)
    val epgCount = _epgCount.asStateFlow()

    private val cache = hashMapOf<CacheKey, CacheEntry>()
    /**
     * At most four downloads run at once; further requests wait here for a permit.
     */
    private val downloads = Semaphore(MAX_PARALLEL_DOWNLOADS)

    // Requests still running, shared by callers asking for the same key.
    private val inFlight = hashMapOf<CacheKey, Deferred<List<EPGListing>>>()

    fun setEpgCount(value: Int) {
        _epgCount.value = value
    }

    /**
     * Timestamps are in seconds, and a null start or stop counts as 0. For example, with count 6
     * and ten sorted listings where index 3 spans now, the result is indices 3 to 8. When no
     * listing spans now, the first count listings are returned instead.
     */
    suspend fun getCurrentAndNextEPGs(streamId: String): List<EPGListing> {
        val listings = shortEPG(streamId)
        if (listings.isEmpty()) return emptyList()

        val now = (System.currentTimeMillis() / MILLIS_PER_SECOND).toInt()
        val sorted = listings.sortedBy { it.startTimestamp ?: 0 }
        val count = _epgCount.value
        val currentIndex = sorted.indexOfFirst {
            val start = it.startTimestamp ?: 0
            val stop = it.stopTimestamp ?: 0
            start <= now && now < stop
        }

        return if (currentIndex >= 0) {
            sorted.subList(currentIndex, minOf(currentIndex + count, sorted.size))
        } else {
            sorted.take(count)
        }
    }

    /**
     * No limit is sent. forceRefresh skips all cache lookups, but the fresh result is still
     * stored.
     */
    suspend fun guide(streamId: String, forceRefresh: Boolean = false): List<EPGListing> =
        fetchEPG(streamId, Kind.GUIDE, null, forceRefresh)
            .sortedBy { it.startTimestamp ?: 0 }

    /**
     * Clearing the disk runs in the background and is not awaited, so a read that follows right
     * away may still find old files.
     */
    fun reset() {
        _epgCount.value = DEFAULT_EPG_COUNT
        cache.clear()
        inFlight.values.forEach { it.cancel() }
        inFlight.clear()
        scope.launch(Dispatchers.IO) { diskCache.clearAll() }
    }

    private suspend fun shortEPG(streamId: String): List<EPGListing> =
        fetchEPG(streamId, Kind.SHORT, _epgCount.value, false)

    private suspend fun fetchEPG(
        streamId: String,
        kind: Kind,
        limit: Int?,
        forceRefresh: Boolean,
    ): List<EPGListing> {
        // With no selected playlist, or with a non-Xtream one, the result is an empty list and
        // nothing is cached.
        val playlistId = playlistManager.get().selectedPlaylistId ?: return emptyList()
        val selectedPlaylist = playlistManager.get().selectedPlaylist ?: return emptyList()
        if (!selectedPlaylist.isXtream) return emptyList()
        val key = CacheKey(playlistId, streamId, kind, limit)
        if (!forceRefresh) {
            cachedListings(key)?.let { return it }
            // A valid disk entry is promoted to memory and keeps its original expiry.
            if (kind == Kind.GUIDE) {
                val disk = withContext(Dispatchers.IO) { diskCache.read(playlistId, streamId) }
                if (disk != null && disk.expiresAt > System.currentTimeMillis()) {
                    cache[key] = CacheEntry(disk.listings, disk.expiresAt)
                    return disk.listings
                }
            }
            // Callers asking for the same key share one download. forceRefresh skips this, and its
            // new request replaces the map entry.
            inFlight[key]?.let { return it.await() }
        }

        val requestURL = epgRequestURL(streamId, kind, limit) ?: return emptyList()
        // This runs in the manager's scope, not the caller's. A cancelled caller stops waiting,
        // but the download finishes and still fills the cache.
        val deferred = scope.async(Dispatchers.IO) {
            val listings = downloads.withPermit { download(requestURL) }
            // For example, a non-empty short result lives 2 minutes, a guide lives 15 minutes, and
            // an empty result lives 2 minutes.
            val expiresAt = System.currentTimeMillis() + ttlMillis(kind, listings.isEmpty())
            withContext(Dispatchers.Main) {
                cache[key] = CacheEntry(listings, expiresAt)
            }
            // Empty guides are never written to disk, so they expire from memory only.
            if (kind == Kind.GUIDE && listings.isNotEmpty()) {
                diskCache.write(DiskEntry(listings, expiresAt), playlistId, streamId)
            }
            listings
        }
        inFlight[key] = deferred
        // Only drop the entry if it was not replaced by a newer request meanwhile.
        deferred.invokeOnCompletion {
            // The completion handler may run on any thread, so the map is changed through the
            // scope's main dispatcher.
            scope.launch {
                if (inFlight[key] === deferred) inFlight.remove(key)
            }
        }
        return deferred.await()
    }

    /**
     * A non-success HTTP status, an I/O error or a decoding failure all yield an empty list. That
     * list is then cached for the empty-result time. kotlinx SerializationException extends
     * IllegalArgumentException, so the second catch covers it.
     */
    private fun download(requestURL: String): List<EPGListing> = try {
        httpClient.newCall(Request.Builder().url(requestURL).build()).execute().use { response ->
            if (!response.isSuccessful) {
                emptyList()
            } else {
                val data = response.body?.string().orEmpty()
                opusJson.decodeFromString(EPGResponse.serializer(), data).epgListings.orEmpty()
            }
        }
    } catch (e: IOException) {
        emptyList()
    } catch (e: IllegalArgumentException) {
        emptyList()
    }

    /**
     * Expired entries are removed only when they are looked up.
     */
    private fun cachedListings(key: CacheKey): List<EPGListing>? {
        val entry = cache[key] ?: return null
        return if (entry.expiresAt > System.currentTimeMillis()) entry.listings else {
            cache.remove(key)
            null
        }
    }

    private fun ttlMillis(kind: Kind, isEmpty: Boolean): Long =
        if (isEmpty) EMPTY_TTL_MILLIS else if (kind == Kind.SHORT) SHORT_TTL_MILLIS else GUIDE_TTL_MILLIS

    /**
     * Any stream_id or limit already in the playlist URL is replaced. For example, stream 42 with
     * limit 6 adds stream_id=42&limit=6 after the action parameter.
     */
    private fun epgRequestURL(streamId: String, kind: Kind, limit: Int?): String? {
        val selectedPlaylist = playlistManager.get().selectedPlaylist ?: return null
        val raw = selectedPlaylist.rawURL ?: return null
        val epgURL = buildEPGURL(raw, kind)
        val base = epgURL.toHttpUrlOrNull() ?: return null
        val builder = base.newBuilder()
            .removeAllQueryParameters("stream_id")
            .removeAllQueryParameters("limit")
            .addQueryParameter("stream_id", streamId)
        if (limit != null) {
            builder.addQueryParameter("limit", limit.toString())
        }
        return builder.build().toString()
    }

    /**
     * A parseable URL has its action parameter replaced. Otherwise the action is appended as text,
     * with no check for an existing one.
     */
    private fun buildEPGURL(rawURL: String, kind: Kind): String {
        val base = rawURL.toHttpUrlOrNull()
        if (base != null) {
            return base.newBuilder()
                .removeAllQueryParameters("action")
                .addQueryParameter("action", kind.action)
                .build()
                .toString()
        }
        return if ("?" in rawURL) {
            "$rawURL&action=${kind.action}"
        } else {
            "$rawURL?action=${kind.action}"
        }
    }

    /**
     * Guide keys carry a null limit, so guides and short listings of the same stream never share
     * an entry.
     */
    private data class CacheKey(val playlistId: String, val streamId: String, val kind: Kind, val limit: Int?)

    private enum class Kind(val action: String) {
        SHORT("get_short_epg"),
        GUIDE("get_simple_data_table"),
    }

    private data class CacheEntry(val listings: List<EPGListing>, val expiresAt: Long)

    @Serializable
    private data class DiskEntry(val listings: List<EPGListing>, val expiresAt: Long)

    /**
     * Stores one JSON file per stream inside a folder named after the playlist. Both names are
     * sanitized.
     */
    private class DiskCache(private val root: File) {
        fun read(playlistId: String, streamId: String): DiskEntry? {
            val file = file(playlistId, streamId)
            val entry = try {
                if (!file.exists()) return null
                opusJson.decodeFromString(DiskEntry.serializer(), file.readText())
            } catch (e: IOException) {
                return null
            } catch (e: IllegalArgumentException) {
                return null
            }
            // An expired file is deleted as soon as it is read.
            return if (entry.expiresAt > System.currentTimeMillis()) entry else {
                file.delete()
                null
            }
        }

        fun write(entry: DiskEntry, playlistId: String, streamId: String) {
            try {
                // A missing folder is created before writing.
                val dir = File(root, playlistId.safeFileName()).also { it.mkdirs() }
                val destination = file(playlistId, streamId)
                // Write to a temporary file first, then move it into place.
                val temp = File(dir, "${destination.name}.tmp")
                temp.writeText(opusJson.encodeToString(DiskEntry.serializer(), entry))
                // When the rename fails, the content is copied over the destination and the
                // temporary file is removed.
                if (!temp.renameTo(destination)) {
                    destination.writeText(temp.readText())
                    temp.delete()
                }
            } catch (e: IOException) {
            }
        }

        fun clearAll() {
            root.deleteRecursively()
        }

        private fun file(playlistId: String, streamId: String): File =
            File(File(root, playlistId.safeFileName()), "${streamId.safeFileName()}.json")

        /**
         * Every character other than a letter, digit, hyphen or underscore becomes an underscore;
         * for example "a.b/c" becomes "a_b_c".
         */
        private fun String.safeFileName(): String =
            map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
                .joinToString("")
    }

    private companion object {
        const val DEFAULT_EPG_COUNT = 6
        const val MAX_PARALLEL_DOWNLOADS = 4
        const val SHORT_TTL_MILLIS = 2 * 60 * 1000L
        const val GUIDE_TTL_MILLIS = 15 * 60 * 1000L
        const val DISK_DIRECTORY = "EPG"
        const val MILLIS_PER_SECOND = 1_000L
        const val EMPTY_TTL_MILLIS = 2 * 60 * 1000L
    }
}
