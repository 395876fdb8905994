/*
 * In-memory LRU cache of feed items, keyed by section id and item id.
 */
package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

/**
 * In-memory cache of feed items keyed by section id and item id
 */
internal object ItemCache {
    /**
     * Holds at most 200 entries, since LruCache counts each entry as one unless sizeOf is
     * overridden; the least recently used entry is evicted first.
     */
    private val cache = LruCache<String, FeedItem>(200)
    /**
     * Null parts are dropped before joining, so section "s1" with item "i9" gives "s1|i9", while a
     * null section gives just "i9".
     */
    private fun buildKey(sectionId: String?, itemId: String?): String = listOfNotNull(
        sectionId,
        itemId
    ).joinToString("|")

    @JvmStatic
    fun cacheItem(section: Section?, item: FeedItem) {
        storeItem(section?.getRemoteId(), item)
    }

    /**
     * Counts entries through a snapshot copy of the map.
     */
    fun size(): Int = cache.snapshot().size

    operator fun get(sectionId: String?, itemId: String): FeedItem? {
        return cache[buildKey(sectionId, itemId)]
    }

    fun storeItem(sectionId: String?, item: FeedItem) {
        // Items with a null id are silently not cached.
        val itemId: String = item.id ?: return
        val key: String = buildKey(sectionId, itemId)
        cache.put(key, item)
    }
}
