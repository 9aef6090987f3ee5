/*
 * Holds one recently watched entry decoded from JSON, exposes it as a home-screen item and
 * converts it to a Channel for playback.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class RecentlyWatchedItem(
    @SerialName("_id")
    val objectId: String? = null,
    val name: String? = null,
    @SerialName("category_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val categoryId: String? = null,
    @SerialName("epg_channel_id")
    val epgChannelId: String? = null,
    val streamType: String? = null,
    @SerialName("stream_url")
    val streamUrl: String? = null,
    @SerialName("stream_icon")
    val streamIcon: String? = null,
    @SerialName("stream_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val streamId: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) : StableIdentifiable, HomeItemConvertible {

    /**
     * Because it is declared in the class body, equals and hashCode leave it out, and Transient
     * keeps it out of JSON, so each decode or copy gets a new UUID.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()

    /**
     * Prefers the server object id and falls back to the stream URL, giving null when both are
     * absent.
     */
    override val stableIdentifier: String?
        get() = objectId ?: streamUrl

    override val homeItemId: String
        get() = id

    override val homeItemName: String?
        get() = name

    override val homeItemImageURL: String?
        get() = streamIcon

    override val homeItemStreamType: String?
        get() = streamType

    override val homeItemStreamId: String?
        get() = streamId

    /**
     * No playback progress is stored here, so position and duration are always null.
     */
    override val homeItemPosition: Double?
        get() = null

    override val homeItemDuration: Double?
        get() = null

    /**
     * objectId, createdAt and updatedAt are not passed to the Channel.
     */
    override fun toChannel(): Channel = Channel(
        name = name,
        streamId = streamId,
        streamType = streamType,
        streamIcon = streamIcon,
        streamUrl = streamUrl,
        categoryId = categoryId,
        epgChannelId = epgChannelId
    )
}
