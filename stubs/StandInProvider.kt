/*
 * Routes each request by path: player_api.php and get.php check the seeded credentials from the
 * query, stream paths check them inside the URL, and ids resolve through the shared Catalogue.
 * Movie and episode clips are generated on demand and sliced by byte range, so any offset maps
 * either into the header or into one frame record; live clips instead push frames paced by the
 * wall clock.
 */
package com.talvalor.opus.media.player.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO

/*
 * Stands in for the IPTV provider behind the playlists: the Xtream panel (player_api.php with and
 * without action, get.php), the plain M3U file, the poster art and the media streams VLC opens.
 * Media are uncompressed YUV4MPEG2 clips computed frame by frame (VLC's rawvid demuxer reads them by
 * their "YUV4MPEG2" magic); movies and episodes have a length and honour Range so VLC can seek, live
 * channels run endlessly at real time.
 */
internal class StandInProvider(private val seed: Seed, private val catalogue: Catalogue, private val base: String) {
    private val user = seed.xtream.username
    private val pass = seed.xtream.password
    private val xtreamBase = base.removeSuffix("/")

    /** Serves [path] (relative to the provider root) with the exchange's query. */
    fun handle(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val parts = path.split('/').filter { it.isNotEmpty() }
        val authorized = query["username"] == user && query["password"] == pass
        when {
            path == "player_api.php" -> exchange.send(200, if (authorized) xtream(query).toString() else AUTH_FAILED, JSON)
            path == "get.php" -> if (authorized) exchange.send(200, m3u(), M3U) else exchange.send(401, AUTH_FAILED, JSON)
            path == "playlist.m3u" -> exchange.send(200, m3u(), M3U)
            parts.size == 2 && parts[0] == "art" -> exchange.sendBytes(art(parts[1].substringBefore('.').toIntOrNull() ?: 0), "image/png")
            parts.size == 4 && parts[0] in setOf("movie", "series") || parts.size == 3 -> {
                val (u, p, file) = parts.takeLast(3)
                val entry = catalogue.byId(file.substringBefore('.').toIntOrNull())
                val kind = if (parts.size == 3) CatalogueEntry.Kind.LIVE else if (parts[0] == "movie") CatalogueEntry.Kind.MOVIE else CatalogueEntry.Kind.EPISODE
                when {
                    u != user || p != pass -> exchange.send(401, "bad credentials", TEXT)
                    entry == null || entry.kind != kind -> exchange.send(404, "no such stream", TEXT)
                    kind == CatalogueEntry.Kind.LIVE -> Clip(entry, 0).streamLive(exchange)
                    else -> Clip(entry, entry.item.seconds).serve(exchange)
                }
            }
            else -> exchange.send(404, "not found", TEXT)
        }
    }

    private fun xtream(query: Map<String, String>): JsonElement {
        val categoryId = query["category_id"]
        fun streams(kind: CatalogueEntry.Kind) = catalogue.of(kind).filter { categoryId == null || it.categoryId == categoryId }
        fun categories(kind: CatalogueEntry.Kind) = json(catalogue.categories[kind].orEmpty().map { (id, name) -> obj("category_id" to id, "category_name" to name, "parent_id" to 0) })
        val entry = catalogue.byId((query["vod_id"] ?: query["series_id"] ?: query["stream_id"])?.toIntOrNull())
        val nowS = System.currentTimeMillis() / 1000
        return when (query["action"]) {
            null -> obj(
                "user_info" to obj(
                    "username" to user, "password" to pass, "auth" to 1, "status" to "Active", "exp_date" to (nowS + YEAR_S).toString(),
                    "max_connections" to "2", "active_cons" to "0",
                ),
                "server_info" to obj("url" to "127.0.0.1", "server_protocol" to "http", "timestamp_now" to nowS),
            )
            "get_live_categories" -> categories(CatalogueEntry.Kind.LIVE)
            "get_vod_categories" -> categories(CatalogueEntry.Kind.MOVIE)
            "get_series_categories" -> categories(CatalogueEntry.Kind.SERIES)
            "get_live_streams" -> json(streams(CatalogueEntry.Kind.LIVE).mapIndexed { n, e ->
                obj(
                    "num" to n + 1, "name" to e.item.name, "stream_type" to "live", "stream_id" to e.id, "stream_icon" to art(e),
                    "epg_channel_id" to "ch${e.id}", "added" to ADDED + e.id, "category_id" to e.categoryId, "tv_archive" to 0, "tv_archive_duration" to 0,
                )
            })
            "get_vod_streams" -> json(streams(CatalogueEntry.Kind.MOVIE).mapIndexed { n, e ->
                obj(
                    "num" to n + 1, "name" to e.item.name, "stream_type" to "movie", "stream_id" to e.id, "stream_icon" to art(e),
                    "rating" to e.item.rating, "added" to ADDED + e.id, "category_id" to e.categoryId, "container_extension" to EXT,
                )
            })
            "get_series" -> json(streams(CatalogueEntry.Kind.SERIES).mapIndexed { n, e ->
                obj(
                    "num" to n + 1, "name" to e.item.name, "series_id" to e.id, "cover" to art(e), "plot" to e.item.plot, "genre" to e.item.genre,
                    "rating" to e.item.rating, "last_modified" to ADDED + e.id, "category_id" to e.categoryId,
                )
            })
            "get_vod_info" -> if (entry?.kind != CatalogueEntry.Kind.MOVIE) JsonArray(emptyList()) else obj(
                "info" to info(entry) + mapOf("movie_image" to art(entry), "duration_secs" to entry.item.seconds),
                "movie_data" to obj(
                    "stream_id" to entry.id, "name" to entry.item.name, "added" to ADDED + entry.id, "category_id" to entry.categoryId,
                    "container_extension" to EXT,
                ),
            )
            "get_series_info" -> if (entry?.kind != CatalogueEntry.Kind.SERIES) JsonArray(emptyList()) else {
                val seasons = catalogue.episodes(entry).groupBy { it.season }
                obj(
                    "seasons" to seasons.map { (s, list) -> obj("season_number" to s, "name" to "Season $s", "episode_count" to list.size) },
                    "info" to info(entry) + mapOf("cover" to art(entry), "episode_run_time" to (entry.item.seconds + 59) / 60),
                    "episodes" to seasons.mapKeys { it.key.toString() }.mapValues { (_, list) ->
                        list.map { e ->
                            obj(
                                "id" to e.id.toString(), "episode_num" to e.episode, "season" to e.season, "title" to e.title,
                                "container_extension" to EXT,
                                "info" to obj("movie_image" to art(e), "plot" to "${e.item.name}: ${e.title}.", "duration_secs" to e.item.seconds),
                            )
                        }
                    },
                )
            }
            // Half-hour programmes cycled from the seed, numbered by the wall clock; titles in base64 as panels send them.
            "get_short_epg", "get_simple_data_table" -> {
                val full = query["action"] == "get_simple_data_table"
                val slot = nowS / SLOT_S
                val slots = if (full) (slot - 4)..(slot + 12) else slot until slot + (query["limit"]?.toIntOrNull() ?: 4)
                val channel = entry?.takeIf { it.kind == CatalogueEntry.Kind.LIVE && it.item.programs.isNotEmpty() }
                obj("epg_listings" to channel?.let { c ->
                    slots.map { s ->
                        val title = c.item.programs[((s + c.id) % c.item.programs.size).toInt()]
                        obj(
                            "id" to "${c.id}$s", "epg_id" to c.id.toString(), "channel_id" to "ch${c.id}", "lang" to "en",
                            "title" to b64(title), "description" to b64("$title on ${c.item.name}."),
                            "start" to stamp(s * SLOT_S), "end" to stamp((s + 1) * SLOT_S),
                            "start_timestamp" to (s * SLOT_S).toString(), "stop_timestamp" to ((s + 1) * SLOT_S).toString(),
                            "now_playing" to (if (s == slot) 1 else 0).takeIf { full }, "has_archive" to 0.takeIf { full },
                        )
                    }
                }.orEmpty())
            }
            else -> JsonArray(emptyList())
        }
    }

    private fun info(e: CatalogueEntry) = mapOf(
        "name" to e.item.name, "plot" to e.item.plot, "genre" to e.item.genre, "cast" to e.item.cast, "director" to e.item.director,
        "rating" to e.item.rating, "releasedate" to e.item.year, "backdrop_path" to listOf(art(e)), "tmdb_id" to e.id,
    )

    /** The M3U form of the catalogue; entries use the panel's stream URLs. */
    private fun m3u() = buildString {
        appendLine("#EXTM3U")
        fun entry(e: CatalogueEntry, name: String, url: String) {
            val group = catalogue.categories.values.flatten().first { it.first == e.categoryId }.second
            appendLine("#EXTINF:-1 tvg-id=\"ch${e.id}\" tvg-name=\"$name\" tvg-logo=\"${art(e)}\" group-title=\"$group\",$name")
            appendLine(url)
        }
        catalogue.of(CatalogueEntry.Kind.LIVE).forEach { entry(it, it.item.name, "$xtreamBase/$user/$pass/${it.id}") }
        catalogue.of(CatalogueEntry.Kind.MOVIE).forEach { entry(it, it.item.name, "$xtreamBase/movie/$user/$pass/${it.id}.$EXT") }
        catalogue.of(CatalogueEntry.Kind.EPISODE).forEach {
            entry(it, "%s S%02dE%02d".format(it.item.name, it.season, it.episode), "$xtreamBase/series/$user/$pass/${it.id}.$EXT")
        }
    }

    private fun art(e: CatalogueEntry) = "${base}art/${e.id}.png"

    /** A plain poster: one solid colour per id. */
    private fun art(id: Int): ByteArray {
        val image = BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.getHSBColor(hue(id), 0.55f, 0.75f); fillRect(0, 0, 200, 300); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * A YUV4MPEG2 clip for [entry]: its own background colour, a bar sweeping across, and for VOD a
     * progress line. No sample is 0x0A, so after a seek into the middle of a frame the demuxer's
     * search for the end of the next "FRAME" line lands on a frame boundary.
     */
    private class Clip(entry: CatalogueEntry, seconds: Int) {
        private val header = "YUV4MPEG2 W$W H$H F$FPS:1 Ip A1:1 C420jpeg\n".toByteArray()
        private val frames = seconds.toLong() * FPS
        private val background = ByteArray(FRAME).also { frame ->
            val rgb = Color.getHSBColor(hue(entry.id), 0.6f, 0.7f)
            val (r, g, b) = Triple(rgb.red, rgb.green, rgb.blue)
            frame.fill((16 + (66 * r + 129 * g + 25 * b) / 256).toByte(), 0, W * H)
            frame.fill((128 + (-38 * r - 74 * g + 112 * b) / 256).toByte(), W * H, W * H * 5 / 4)
            frame.fill((128 + (112 * r - 94 * g - 18 * b) / 256).toByte(), W * H * 5 / 4, FRAME)
        }
        val length get() = header.size + frames * RECORD

        fun record(index: Long): ByteArray {
            val out = "FRAME\n".toByteArray() + background
            val x = (index * 2 % W).toInt()
            for (y in 0 until H) for (dx in 0 until 4) out[6 + y * W + (x + dx) % W] = 235.toByte()
            if (frames > 0) for (y in H - 4 until H) for (px in 0 until (W * index / frames).toInt()) out[6 + y * W + px] = 235.toByte()
            return out
        }

        /** The whole clip or one "bytes=a-b" range of it, so VLC can seek. */
        fun serve(exchange: HttpExchange) {
            val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
            // A suffix range such as bytes=-500 is read here as bytes 0 to 500, whereas HTTP means
            // the last 500 bytes; a start past the end is clamped to the last byte rather than
            // answered with 416.
            val start = (range?.getOrNull(0)?.toLongOrNull() ?: 0).coerceIn(0, length - 1)
            val end = range?.getOrNull(1)?.toLongOrNull()?.coerceIn(start, length - 1) ?: (length - 1)
            exchange.responseHeaders.set("Content-Type", TYPE)
            exchange.responseHeaders.set("Accept-Ranges", "bytes")
            if (range != null) exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$length")
            if (exchange.requestMethod == "HEAD") exchange.responseHeaders.set("Content-Length", length.toString())
            exchange.sendResponseHeaders(if (range != null) 206 else 200, if (exchange.requestMethod == "HEAD") -1 else end - start + 1)
            if (exchange.requestMethod != "HEAD") exchange.responseBody.use { out -> write(out, start, end) }
        }

        private fun write(out: OutputStream, from: Long, to: Long) {
            var pos = from
            if (pos < header.size) {
                val n = (minOf(header.size.toLong(), to + 1) - pos).toInt()
                out.write(header, pos.toInt(), n); pos += n
            }
            while (pos <= to) {
                val index = (pos - header.size) / RECORD
                val offset = ((pos - header.size) % RECORD).toInt()
                val n = minOf((RECORD - offset).toLong(), to + 1 - pos).toInt()
                out.write(record(index), offset, n); pos += n
            }
        }

        /** Live: frames numbered by the wall clock, paced at real time until the player hangs up. */
        fun streamLive(exchange: HttpExchange) {
            exchange.responseHeaders.set("Content-Type", TYPE)
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else 0)
            if (exchange.requestMethod == "HEAD") return
            val started = System.currentTimeMillis()
            try {
                exchange.responseBody.use { out ->
                    out.write(header)
                    var sent = 0L
                    while (true) {
                        // Two seconds ahead of the clock so the player can fill its cache.
                        val due = (System.currentTimeMillis() - started) * FPS / 1000 + 2 * FPS
                        while (sent < due) out.write(record(started * FPS / 1000 + sent++))
                        out.flush()
                        Thread.sleep(1000L / FPS)
                    }
                }
            } catch (_: Exception) {
                // The player closed the connection, or the server is stopping.
            }
        }
    }

    companion object {
        private const val W = 160
        private const val H = 96
        private const val FPS = 15
        private const val FRAME = W * H * 3 / 2
        private const val RECORD = FRAME + 6
        /**
         * Advertised as the container extension, yet the bytes served under it are always
         * YUV4MPEG2, unlike a real provider, whose file matches the extension it reports.
         */
        private const val EXT = "mp4"
        private const val SLOT_S = 1800L
        private const val YEAR_S = 365L * 24 * 3600
        private const val ADDED = 1_700_000_000L
        private const val TYPE = "video/x-yuv4mpeg"
        private const val JSON = "application/json; charset=utf-8"
        private const val M3U = "audio/x-mpegurl; charset=utf-8"
        private const val TEXT = "text/plain; charset=utf-8"
        private const val AUTH_FAILED = """{"user_info":{"auth":0}}"""
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

        private fun hue(id: Int) = (id * 0.161f) % 1f
        private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        private fun stamp(epochS: Long) = STAMP.format(Instant.ofEpochSecond(epochS))
    }
}
