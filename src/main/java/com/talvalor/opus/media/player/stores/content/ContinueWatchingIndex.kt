/*
 * Indexes continue-watching items once, at construction, so a playing stream can be matched to its
 * saved item and older duplicate records can be found. The init block indexes every item by exact
 * URL, by the media identity derived from that URL, and by typed stream ID. Single-item maps keep
 * the first item; list maps keep them all. matchedItem reads the single-item maps, and
 * staleRecordIDs reads the lists.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.StreamType

internal class ContinueWatchingIndex(val items: List<ContinueWatchingItem>) {
    private data class TypedKey(val streamType: String, val value: String)

    /**
     * itemByExactURL is keyed by normalized type plus URL. Items without a type go to
     * untypedItemByExactURL. anyItemByExactURL holds the first item per URL, whatever its type.
     */
    private val itemByExactURL = HashMap<TypedKey, ContinueWatchingItem>()
    private val untypedItemByExactURL = HashMap<String, ContinueWatchingItem>()
    private val anyItemByExactURL = HashMap<String, ContinueWatchingItem>()
    private val itemByMediaIdentity = HashMap<String, ContinueWatchingItem>()
    private val itemsByMediaIdentity = HashMap<String, MutableList<ContinueWatchingItem>>()
    private val itemByStreamID = HashMap<TypedKey, ContinueWatchingItem>()
    private val itemsByStreamID = HashMap<TypedKey, MutableList<ContinueWatchingItem>>()

    init {
        items.forEach(::index)
    }

    fun matchedItem(
        streamURL: String?,
        streamId: String?,
        streamType: String?,
    ): ContinueWatchingItem? {
        val normalizedType = ContinueWatchingMatcher.normalizedStreamType(streamType)
        if (!streamURL.isNullOrEmpty()) {
            val matchedURL = if (normalizedType != null) {
                // A typed lookup prefers an item of the same type and otherwise falls back to one
                // stored without a type. An item of a different type at the same URL is never
                // returned here.
                itemByExactURL[TypedKey(normalizedType, streamURL)] ?: untypedItemByExactURL[streamURL]
            } else {
                anyItemByExactURL[streamURL]
            }
            if (matchedURL != null) return matchedURL

            val identity = ContinueWatchingMatcher.xtreamMediaIdentity(streamURL)
            // The identity alias is used only when mediaIdentityMatches accepts it for the
            // requested type.
            if (identity != null && ContinueWatchingMatcher.mediaIdentityMatches(identity, normalizedType)) {
                itemByMediaIdentity[identity]?.let { return it }
            }
        }
        // The stream-ID key includes the type, so without both a type and an ID the lookup ends
        // with null.
        if (normalizedType != null && !streamId.isNullOrEmpty()) {
            return itemByStreamID[TypedKey(normalizedType, streamId)]
        }
        return null
    }

    fun staleRecordIDs(snapshot: ContinueWatchingItem): List<String> {
        val currentURL = snapshot.streamUrl ?: return emptyList()
        val streamType = ContinueWatchingMatcher.normalizedStreamType(snapshot.streamType) ?: return emptyList()
        val identity = ContinueWatchingMatcher.xtreamMediaIdentity(currentURL)
        val candidates = when {
            identity != null -> itemsByMediaIdentity[identity].orEmpty()
            // Without a media identity, series snapshots get no candidates. Other types fall back
            // to all items that share the typed stream ID.
            streamType != StreamType.SERIES.rawValue && snapshot.streamId != null ->
                itemsByStreamID[TypedKey(streamType, snapshot.streamId)].orEmpty()
            else -> emptyList()
        }
        return candidates.mapNotNull { item ->
            val objectId = item.objectId
            // Items at the snapshot's current URL and items without an objectId are skipped. For
            // example, two items sharing one identity, one of them at the current URL, yield only
            // the other item's objectId.
            if (item.streamUrl == currentURL || objectId == null) null else objectId
        }
    }

    private fun index(item: ContinueWatchingItem) {
        val streamType = ContinueWatchingMatcher.normalizedStreamType(item.streamType)
        // Exact URL matching comes first; the Xtream media identity is only a
        // secondary alias for exact URL mismatches.
        item.streamUrl?.takeIf { it.isNotEmpty() }?.let { indexURL(it, streamType, item) }
        val streamID = item.streamId
        if (streamType == null || streamID.isNullOrEmpty()) return
        val typedKey = TypedKey(streamType, streamID)
        // putIfAbsent makes the first item in list order the single match, while the list keeps
        // every item for staleRecordIDs.
        itemByStreamID.putIfAbsent(typedKey, item)
        itemsByStreamID.getOrPut(typedKey) { mutableListOf() }.add(item)
    }

    private fun indexURL(streamURL: String, streamType: String?, item: ContinueWatchingItem) {
        anyItemByExactURL.putIfAbsent(streamURL, item)
        if (streamType != null) {
            itemByExactURL.putIfAbsent(TypedKey(streamType, streamURL), item)
        } else {
            untypedItemByExactURL.putIfAbsent(streamURL, item)
        }

        val identity = ContinueWatchingMatcher.xtreamMediaIdentity(streamURL) ?: return
        itemByMediaIdentity.putIfAbsent(identity, item)
        itemsByMediaIdentity.getOrPut(identity) { mutableListOf() }.add(item)
    }
}
