/*
 * Holds one favorite entry decoded from JSON with snake_case keys, where the category and stream
 * ids go through FlexibleStringSerializer. Its identity getters fall back from the server id to
 * the stream id (and, for deletion, the URL). It also adapts the entry to a Channel and to the
 * home-screen item fields.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class FavoriteItem(
    @SerialName("_id")
    val objectId: String? = null,
    val name: String? = null,
    @SerialName("category_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val categoryId: String? = null,
    @SerialName("epg_channel_id")
    val epgChannelId: String? = null,
    @SerialName("stream_type")
    val streamType: String? = null,
    @SerialName("stream_url")
    val streamUrl: String? = null,
    @SerialName("stream_icon")
    val streamIcon: String? = null,
    @SerialName("stream_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val streamId: String? = null,
    val order: Int? = null,
) : StableIdentifiable, HomeItemConvertible {
    /**
     * NOT a stable remote identifier: it is generated randomly for each instance.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()

    /**
     * Null only when both objectId and streamId are null, e.g. an entry holding just a streamUrl.
     */
    override val stableIdentifier: String?
        get() = objectId ?: streamId

    /**
     * Identity used to remove the favorite. The volatile key is **not** part of it.
     */
    val deleteIdentifier: String?
        get() = objectId ?: streamId ?: streamUrl

    /**
     * Arguments are positional and mostly String?, so their order must match Channel's parameters;
     * a swap would still compile.
     */
    override fun toChannel(): Channel {
        return Channel(
            name,
            streamId,
            streamType,
            streamIcon,
            streamUrl,
            categoryId,
            epgChannelId
        )
    }

    /**
     * Reads id, not stableIdentifier.
     */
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
     * The model stores no playback progress, so position and duration are always null.
     */
    override val homeItemPosition: Double?
        get() = null

    override val homeItemDuration: Double?
        get() = null
}
