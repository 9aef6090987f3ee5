/*
 * Keeps at most limit content details in an access-ordered LinkedHashMap, so reads and writes both
 * refresh a key and eviction drops the least recently used one.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.ContentDetail

/** Small LRU cache of content details. */
class DetailCache(private val limit: Int = DEFAULT_LIMIT) {
    private val storage =
        LinkedHashMap<String, ContentDetail>(limit, LOAD_FACTOR, true)

    fun value(key: String): ContentDetail? = storage[key]

    /**
     * Reading moves an existing key to most recent; a missing key is left absent.
     */
    fun touch(key: String) {
        storage[key]
    }

    fun insert(key: String, value: ContentDetail) {
        storage[key] = value
        // Evicts from the front, the least recently used end; a limit of 0 leaves the cache empty.
        while (storage.size > limit) {
            val oldest = storage.keys.firstOrNull() ?: break
            storage.remove(oldest)
        }
    }

    fun reset() {
        storage.clear()
    }

    private companion object {
        const val DEFAULT_LIMIT = 50
        const val LOAD_FACTOR = 0.75f
    }
}
