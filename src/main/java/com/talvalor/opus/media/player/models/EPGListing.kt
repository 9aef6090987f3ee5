/*
 * Models one programme-guide entry decoded with kotlinx.serialization, and derives its times,
 * title, duration and archive flags from the raw fields on each access. Start and stop times come
 * from the epoch-second fields when present; only otherwise are the start and end strings parsed.
 * The companion compares these times against the system clock to pick the programme airing now.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleIntSerializer
import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.encoding.Base64
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EPGListing(
    @SerialName("id")
    @Serializable(FlexibleStringSerializer::class)
    val epgListingId: String? = null,
    @SerialName("epg_id")
    @Serializable(FlexibleStringSerializer::class)
    val epgId: String? = null,
    val title: String? = null,
    val lang: String? = null,
    val start: String? = null,
    val end: String? = null,
    @SerialName("description")
    val epgDescription: String? = null,
    @SerialName("channel_id")
    @Serializable(FlexibleStringSerializer::class)
    val channelId: String? = null,
    @SerialName("start_timestamp")
    @Serializable(FlexibleIntSerializer::class)
    val startTimestampRaw: Int? = null,
    @SerialName("stop_timestamp")
    @Serializable(FlexibleIntSerializer::class)
    val stopTimestampRaw: Int? = null,
    @SerialName("has_archive")
    @Serializable(FlexibleIntSerializer::class)
    val hasArchive: Int? = null
) {

    companion object {
        /**
         * Tried in list order and the first successful parse wins; the first pattern has no zone,
         * so it is read in the JVM default time zone.
         */
        private val dateFormats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmmss XXX"
        )

        /**
         * If several listings are airing now, the one that started latest wins; an empty list or
         * one with nothing airing gives null.
         */
        fun currentProgram(listings: List<EPGListing>): EPGListing? {
            return listings
                .filter { it.isCurrent }
                .maxByOrNull { it.startTimestamp ?: 0 }
        }

        private fun nowSeconds(): Int =
            (System.currentTimeMillis() / 1000).toInt()

        private fun parseDate(value: String): Date? {
            for (format in dateFormats) {
                try {
                    // A new formatter is built on every attempt rather than a shared one being
                    // reused.
                    return SimpleDateFormat(format, Locale.US).parse(value)
                } catch (ignored: ParseException) {
                }
            }

            return null
        }
    }

    /**
     * Without a server id, the key is built from start and title: start 1700000000 with title
     * "News" gives "1700000000_News", and no start and no title gives "0_".
     */
    val id: String
        get() = epgListingId ?: "${startTimestamp ?: 0}_${decodedTitle ?: title ?: ""}"

    // Titles may arrive Base64-encoded; falls back to the raw value when decoding fails or yields nothing.
    val decodedTitle: String?
        get() {
            val raw = title ?: return null

            return try {
                val decoded = Base64.Default.decode(raw).decodeToString()
                decoded.ifEmpty { raw }
            } catch (ignored: IllegalArgumentException) {
                raw
            }
        }

    /**
     * Because startDate itself prefers the raw field, the string is parsed only when
     * startTimestampRaw is null.
     */
    val startTimestamp: Int?
        get() = startTimestampRaw ?: startDate?.let { (it.time / 1000).toInt() }

    val stopTimestamp: Int?
        get() = stopTimestampRaw ?: endDate?.let { (it.time / 1000).toInt() }

    val startDate: Date?
        get() = startTimestampRaw?.let { Date(it * 1000L) }
            ?: start?.let(::parseDate)

    val endDate: Date?
        get() = stopTimestampRaw?.let { Date(it * 1000L) }
            ?: end?.let(::parseDate)

    val durationMinutes: Int?
        get() {
            val startTime = startTimestamp ?: return null
            val stopTime = stopTimestamp ?: return null
            // Zero-length or reversed intervals have no duration.
            if (stopTime <= startTime) return null

            // Partial minutes round up: start 1000 and stop 1090 give 90 / 60 = 1.5, which becomes
            // 2.
            return max(1, ceil((stopTime - startTime) / 60.0).toInt())
        }

    val isCurrent: Boolean
        get() {
            val startTime = startTimestamp ?: return false
            val stopTime = stopTimestamp ?: return false
            val now = nowSeconds()

            // The window is half-open, so when stop equals now the listing is past rather than
            // current.
            return startTime <= now && now < stopTime
        }

    val isPast: Boolean
        get() {
            val stopTime = stopTimestamp ?: return false
            return stopTime <= nowSeconds()
        }

    val isArchiveAvailable: Boolean
        get() = hasArchive == 1

    /**
     * A null hasArchive makes both archive flags false.
     */
    val isArchiveUnavailable: Boolean
        get() = hasArchive == 0
}
