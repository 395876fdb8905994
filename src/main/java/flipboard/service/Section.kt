package flipboard.service

import flipboard.model.AdUnit
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import util.CollectionUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import json.JsonUtil

/** A feed the app shows: a topic, a magazine, a board or a service feed, known by its remote id. */
class Section(
    private val remoteId: String,
    val feedType: String?,
    var title: String?,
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
        /** The link to the owner's profile. */
        var profileSectionLink: FeedSectionLink? = null
        /** Whether the section's video items show its own video icon rather than their publisher's name. */
        var videoIcon: Boolean = false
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

    /** Whether the section is in the user's home (a carousel favorite). */
    var isFavorite: Boolean = false

    /** A private section is not shared. */
    val isShareable: Boolean
        get() = !isPrivate

    /** The section that [item] stands for (its section link's, else its own remote id), such as a magazine's tile. */
    constructor(item: FeedItem) : this(item.section?.remoteid ?: item.remoteid.orEmpty(), item.section?.feedType ?: item.feedType, item.title, item.service, item.imageURL, false)

    /** A magazine's contributors as flap lists them with its feed; null until then. */
    var contributors: List<Commentary>? = null

    /** Asks flap for the magazine's contributors and keeps them. */
    fun loadContributors(): Observable<List<Commentary>> =
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().getMagazineContributors(remoteId)))
            .map { response -> response.contributors.also { contributors = it } }

    /** The user's own board or magazine: the user may change it and its contributors. */
    fun isEditable(): Boolean = isBoard || FlipboardManager.instance.user.let { user -> user.getMagazine(remoteId)?.ownerid == user.uid }

    /** One of the user's boards (a custom feed). */
    val isBoard: Boolean
        get() = feedType == "board"

    /** Takes a contributor off the magazine on flap; the list drops it once flap agrees. */
    fun removeContributor(contributor: Commentary, observer: SocialClient.Observer<Map<String, Any>>) {
        val request = FlipboardManager.instance.flapClient.getFlapService().removeContributor(sectionId, contributor.userid)
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(request)).subscribe({ result ->
            if (result.success) {
                contributors = contributors?.minus(contributor)
                observer.onSuccess(emptyMap())
            } else observer.onError(result.errormessage.orEmpty())
        }, { observer.onError(it.message.orEmpty()) })
    }

    /** Home keeps it: it is neither added to nor removed from home. */
    var isHomeLocked: Boolean = false
}
