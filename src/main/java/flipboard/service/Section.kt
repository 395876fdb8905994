package flipboard.service

import flipboard.model.FeedItem
import json.JsonUtil

/** A feed the app shows: a topic, a magazine, a board or a service feed, known by its remote id. */
class Section(
    private val remoteId: String,
    val feedType: String?,
    val title: String?,
    val service: String?,
    val imageUrl: String?,
    val isPrivate: Boolean,
) {
    /** What the app keeps about a section between runs. */
    class Meta {
        var rootTopic: String? = null
        var boardId: String? = null
    }

    val meta: Meta by lazy {
        userSettings.getString(metaKey(), null)?.let { JsonUtil.getGson().fromJson(it, Meta::class.java) } ?: Meta()
    }

    /** The feed's items as last loaded (see [SectionLoader]). */
    private val items = mutableListOf<FeedItem>()

    fun getRemoteId(): String = remoteId

    fun getItems(): List<FeedItem> = synchronized(items) { items.toList() }

    /** Adds the items not in the feed yet (by id), after the ones it has. */
    fun addItems(newItems: List<FeedItem>) = synchronized(items) {
        items += newItems.filter { item -> items.none { it.id != null && it.id == item.id } }
    }

    fun clearItems() = synchronized(items) { items.clear() }

    fun getBoardId(): String? = meta.boardId

    fun saveMeta() {
        userSettings.edit().putString(metaKey(), JsonUtil.toJson(meta)).apply()
    }

    private fun metaKey() = "section_meta_$remoteId"
}
