/*
 * A serializable record of a partly watched stream, decoded through lenient string serializers,
 * that works out a watched fraction and a resume offset from whichever progress fields are
 * present. It also adapts itself into home-screen fields and a Channel marked as
 * continue-watching. Identity comes from objectId, falling back to streamUrl, with a random
 * per-instance identifier kept alongside it.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import com.talvalor.opus.media.player.models.serialization.LenientStringSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Divisor that playbackStartTime applies to currentTime and to position times duration.
 */
private const val MILLIS_PER_SECOND = 1_000.0

@Serializable
data class ContinueWatchingItem(
    @SerialName("_id")
    @Serializable(with = LenientStringSerializer::class)
    val objectId: String? = null,
    @Serializable(with = LenientStringSerializer::class)
    val name: String? = null,
    @SerialName("category_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val categoryId: String? = null,
    @Serializable(with = LenientStringSerializer::class)
    val streamName: String? = null,
    @Serializable(with = LenientStringSerializer::class)
    val streamType: String? = null,
    @SerialName("stream_url")
    @Serializable(with = LenientStringSerializer::class)
    val streamUrl: String? = null,
    @SerialName("stream_icon")
    @Serializable(with = LenientStringSerializer::class)
    val streamIcon: String? = null,
    @SerialName("stream_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val streamId: String? = null,
    val currentTime: Double? = null,
    val duration: Double? = null,
    val position: Double? = null,
    val remainingTime: Double? = null,
    val target: Double? = null,
    val show: Boolean? = null,
    val updatedAt: String? = null,
) : StableIdentifiable, HomeItemConvertible {
    /**
     * Excluded from serialization, so a new UUID is drawn on every construction, including each
     * decode and copy(); two decodes of the same JSON get different values.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()

    /**
     * Null only when both objectId and streamUrl are null.
     */
    override val stableIdentifier: String?
        get() = objectId ?: streamUrl

    /// Fraction (0..1) of the title already watched, taken from `position` when present,
    /// otherwise from `currentTime` / `duration`.
    val normalizedProgress: Double?
        get() {
            // Position wins only when finite and above zero, so a stored 0.0 falls through to the
            // time ratio; 1.4 is clamped to 1.0.
            position
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { return it.coerceIn(0.0, 1.0) }

            // Both values must be finite and positive, so currentTime 1800 with duration 3600
            // gives 0.5, while a zero duration yields null instead of dividing by zero.
            val current = currentTime
            val total = duration
            if (current == null || total == null) return null
            if (!(current.isFinite() && current > 0.0)) return null
            if (!(total.isFinite() && total > 0.0)) return null
            return (current / total).coerceIn(0.0, 1.0)
        }

    /// Resume offset: `currentTime` / 1000, otherwise `position` * `duration` / 1000.
    val playbackStartTime: Double?
        get() {
            // The order here is the reverse of normalizedProgress: currentTime is preferred, so
            // 90000 gives 90.0 even when position is also set.
            currentTime
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { return it / MILLIS_PER_SECOND }

            val fraction = position
            val total = duration
            if (fraction == null || total == null) return null
            if (!(fraction.isFinite() && fraction > 0.0)) return null
            if (!(total.isFinite() && total > 0.0)) return null
            // Not clamped: position 0.25 with duration 8000 gives 2.0.
            return (fraction * total) / MILLIS_PER_SECOND
        }

    override val homeItemId: String get() = id
    override val homeItemName: String? get() = name
    override val homeItemImageURL: String? get() = streamIcon
    override val homeItemStreamType: String? get() = streamType
    override val homeItemStreamId: String? get() = streamId
    /**
     * The raw position is passed on here, not normalizedProgress.
     */
    override val homeItemPosition: Double? get() = position
    override val homeItemDuration: Double? get() = duration

    /**
     * The objectId is carried across as cwId, and the Channel is flagged as a
     * continue-watching entry.
     */
    override fun toChannel(): Channel = Channel(
        name = name,
        streamId = streamId,
        streamType = streamType,
        streamIcon = streamIcon,
        streamUrl = streamUrl,
        categoryId = categoryId,
        isCw = true,
        cwId = objectId,
        position = position,
        currentTime = currentTime,
        durationValue = duration,
    )
}
