package flipboard.service

import flipboard.model.AdUnit
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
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
        /** This section's layout density ("highDensity", "lowDensity", "smartDensity"); null follows the user's. */
        var prominenceOverrideType: String? = null
        /** The section's own link to share, when it has one. */
        var sourceURL: String? = null
        /** Whether the user is a member of this community group. */
        var isMember: Boolean = false
        /** How the section's ads are asked for: its Ad Manager ad unit. */
        var adHints: AdHints? = null
    }

    class AdHints {
        var gamAdUnit: AdUnit? = null
    }

    val meta: Meta by lazy {
        userSettings.getString(metaKey(), null)?.let { JsonUtil.getGson().fromJson(it, Meta::class.java) } ?: Meta()
    }

    /** The feed's items as last loaded (see [SectionLoader]). */
    private val items = mutableListOf<FeedItem>()

    /** Ids of the items the user removed from this feed. */
    private val hiddenItemIds = mutableSetOf<String>()

    /** Where the next page of the feed starts; null when there is none. */
    var pageKey: String? = null

    /** What happens to the feed, as [SectionLoader] loads it. */
    sealed class Event(private val loadMore: Boolean) {
        fun isLoadMore() = loadMore

        /** An item added to the feed. */
        class Items(private val item: FeedItem, loadMore: Boolean) : Event(loadMore) {
            fun getItem() = item
        }

        /** A load of the feed ended (or items were removed). */
        class Status(loadMore: Boolean) : Event(loadMore)
    }

    class EventBus {
        private val subject = PublishSubject.create<Event>().toSerialized()

        fun events(): Observable<Event> = subject

        fun post(event: Event) = subject.onNext(event)
    }

    private val eventBus = EventBus()

    fun getEventBus() = eventBus

    fun getRemoteId(): String = remoteId

    /** A community group: only its members take part. */
    val isGroup: Boolean
        get() = feedType == "community"

    /** A section that shows one item: the item's own. */
    constructor(item: FeedItem, contentItem: FeedItem) : this(contentItem.id.orEmpty(), "item", contentItem.title, contentItem.service, contentItem.imageURL, false)

    var description: String? = null
    /** The profile's user, for a profile section, and whether the user blocked them. */
    var authorId: String? = null
    var authorDisplayName: String? = null
    var isBlocked: Boolean = false
    /** Whether the user follows the section. */
    var isFollowing: Boolean = false

    /** A signed-in user can follow a section of someone else. */
    fun canFollow(user: User): Boolean = !user.isAnonymous() && authorId != user.uid

    /** The item that the magazine's cover shows. */
    var coverItem: FeedItem? = null
    /** The feed changed on the server: it loads again when next shown. */
    var needsUpdate: Boolean = false
    /** The layout of an "ngl" feed, when the server sends one. */
    var nglFeedConfig: NglFeedConfig? = null

    class NglFeedConfig {
        var headerDescription: String? = null
    }
    val isMagazine: Boolean
        get() = feedType == "magazine"

    /** The id that screens pass each other for this section: its remote id. */
    val sectionId: String
        get() = remoteId

    fun getItems(): List<FeedItem> = synchronized(items) { items.toList() }

    /** Adds the items not in the feed yet (by id), after the ones it has; returns those added. */
    fun addItems(newItems: List<FeedItem>): List<FeedItem> = synchronized(items) {
        newItems.filter { item -> items.none { it.id != null && it.id == item.id } }.also { items += it }
    }

    fun clearItems() = synchronized(items) { items.clear() }

    fun findItemById(id: String?): FeedItem? = getItems().firstOrNull { it.id != null && it.id == id }

    /**
     * The next item of [type] after [item] among the feed's items, group members counted one by
     * one; null when there is none or [item] is not in the feed.
     */
    fun getNextItem(item: FeedItem, type: String): FeedItem? {
        val all = getItems().flatMap { it.items ?: listOf(it) }
        val index = all.indexOf(item)
        return if (index < 0) null else all.drop(index + 1).firstOrNull { it.type == type }
    }

    /** The item of [type] just before [item], like [getNextItem]. */
    fun getPreviousItem(item: FeedItem, type: String): FeedItem? {
        val all = getItems().flatMap { it.items ?: listOf(it) }
        return all.take(all.indexOf(item).coerceAtLeast(0)).lastOrNull { it.type == type }
    }

    fun shouldHideItem(item: FeedItem): Boolean = synchronized(hiddenItemIds) { item.id in hiddenItemIds }

    /** Removes [item] from what the feed shows, and tells the feed's listeners. */
    fun hideItem(item: FeedItem) {
        item.id?.let { synchronized(hiddenItemIds) { hiddenItemIds += it } }
        eventBus.post(Event.Status(false))
    }

    fun getBoardId(): String? = meta.boardId

    /** The layout density this section shows with: its own override, else the user's, else null (automatic). */
    fun getProminenceOverrideType(): String? = meta.prominenceOverrideType ?: FlipboardManager.instance.user.getProminenceOverrideType()

    fun saveMeta() {
        userSettings.edit().putString(metaKey(), JsonUtil.toJson(meta)).apply()
    }

    private fun metaKey() = "section_meta_$remoteId"

    /** A board just made: its personalization is offered. */
    var needsPersonalization: Boolean = false

    /** The section has no cover item yet. */
    fun needsCoverStoryRefresh(): Boolean = coverItem == null
}
