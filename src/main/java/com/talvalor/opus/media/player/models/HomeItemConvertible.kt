/*
 * Lets a model act as a home item: implementers supply the fields and toChannel, from which the
 * render key and stream URL are derived.
 */
package com.talvalor.opus.media.player.models

interface HomeItemConvertible {
    val homeItemId: String
    val homeItemName: String?
    val homeItemImageURL: String?
    val homeItemStreamType: String?
    val homeItemStreamId: String?
    val homeItemPosition: Double?
    val homeItemDuration: Double?

    val homeItemRenderKey: String
        get() {
            val streamType = homeItemStreamType
            val streamId = homeItemStreamId
            // Type live, stream 7, item 3 gives live_7_3; if either is null, just the item id.
            return if (streamType != null && streamId != null) "${streamType}_${streamId}_$homeItemId" else homeItemId
        }

    val homeItemStreamURL: String?
        get() = toChannel().streamUrl

    fun toChannel(): Channel
}
