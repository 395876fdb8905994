package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.MagazineListResult
import flipboard.model.UserService
import flipboard.model.UserState
import io.reactivex.rxjava3.core.Observable
import json.JsonUtil
import rxutil.LoggingSingleObserver
import rxutil.MessageRelay
import util.CollectionUtil

/** The app's user: the signed-in account, or an anonymous one with uid [ANONYMOUS_UID]. */
class User(val uid: String, services: List<UserService> = emptyList()) {
    private val sections = LinkedHashMap<String, Section>()
    private val accounts = HashMap<String, Account>(services.associate { it.service to Account(it) })

    /** The user's state as last loaded from or saved to flap; null until it has loaded. */
    var state: UserState? = null

    /** A signed-in user has agreed to the terms that the sign-up screen shows. */
    fun hasAcceptedTerms(): Boolean = !isAnonymous()

    /** A private profile may not comment until it is made public; kept for the next start by [saveProfile]. */
    var privateProfile: Boolean = userSettings.getBoolean(PRIVATE_PROFILE_KEY, false)

    fun saveProfile() {
        userSettings.edit().putBoolean(PRIVATE_PROFILE_KEY, privateProfile).apply()
    }

    /** Likes made in this run, less the ones taken back. */
    var likeCount = 0
        private set

    fun isAnonymous(): Boolean = uid == ANONYMOUS_UID

    /** The user's account at [service], once signed in there. */
    fun getAccount(service: String): Account? = accounts[service]

    fun hasEmail(): Boolean = getAccount("flipboard")?.email != null

    fun hasVerifiedEmail(): Boolean = getAccount("flipboard")?.isEmailVerified == true

    fun setAccount(account: Account) {
        accounts[account.service] = account
    }

    fun removeAccount(service: String) {
        if (accounts.remove(service) != null) EVENTS.send(AccountRemovedRequest(this, service))
    }

    /**
     * The accounts become those of [services] (a flap answer's myServices), kept for the next start
     * too; a service that is added or gone is told to [EVENTS].
     */
    fun updateServices(services: List<UserService>) {
        val before = accounts.keys.toSet()
        accounts.clear()
        services.forEach { accounts[it.service] = Account(it) }
        FlipboardManager.instance.saveServices(services)
        (accounts.keys - before).forEach { EVENTS.send(AccountAddedRequest(this, it)) }
        (before - accounts.keys).forEach { EVENTS.send(AccountRemovedRequest(this, it)) }
    }

    /** Returns the user's section with this remote id, making it on first use. */
    fun getSectionById(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        sections.getOrPut(remoteId) { Section(remoteId, feedType, title, service, imageUrl, isPrivate) }

    /** The user's section with this remote id, if the user has it. */
    fun getSectionById(remoteId: String): Section? = sections[remoteId]

    /** The magazines the user made or opened for editing in this run, newest last. */
    val magazines = mutableListOf<Magazine>()

    fun addMagazine(magazine: Magazine) {
        magazines.removeAll { it.remoteid == magazine.remoteid }
        magazines += magazine
    }

    fun getMagazine(remoteId: String): Magazine? = magazines.lastOrNull { it.remoteid == remoteId }

    /** The sections the user follows, as the user's state lists them. */
    fun getSections(): List<Section> = state?.state?.data?.getAsJsonArray("sections")?.mapNotNull { element ->
        val entry = element.asJsonObject
        fun field(name: String) = entry.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        field("remoteid")?.let { getSectionById(it, field("feedType"), field("title"), field("service"), field("imageURL"), false) }
    }.orEmpty()

    /** The layout density the user chose for all sections ("highDensity", "lowDensity"); null is automatic. */
    fun getProminenceOverrideType(): String? = userSettings.getString(PROMINENCE_OVERRIDE_KEY, null)

    fun setProminenceOverrideType(type: String?) {
        userSettings.edit().apply { if (type == null) remove(PROMINENCE_OVERRIDE_KEY) else putString(PROMINENCE_OVERRIDE_KEY, type) }.apply()
    }

    /** Something the user did to an item (flagged it), for the screens that show it. */
    class ItemEvent(val type: ItemEventType, val item: FeedItem)

    enum class ItemEventType { FLAGGED_ITEM }

    /** An item that left the user's feeds, with the message to show in its place. */
    class HiddenItemEvent(val item: FeedItem, val textRes: Int)

    val itemEvents = MessageRelay<ItemEvent>()
    val hiddenItemEvents = MessageRelay<HiddenItemEvent>()

    /** The user's magazines changed on the server and are loaded again when next needed. */
    var magazinesChanged = false
        private set

    fun markMagazinesChanged(changed: Boolean) {
        magazinesChanged = changed
    }

    /** The authors the user muted. */
    val mutedAuthors: List<UserState.TargetAuthor>
        get() = JsonUtil.fromJson(userSettings.getString(MUTED_AUTHORS_KEY, null), Array<UserState.MutedAuthor>::class.java).orEmpty().toList()

    /**
     * Mutes the authors: their items leave the user's feeds, those loaded now and, through the
     * state the user saves on the server ("mutedAuthors"), those loaded later.
     */
    fun muteAuthors(authors: List<UserState.TargetAuthor>) {
        val muted = mutedAuthors + authors
        userSettings.edit().putString(MUTED_AUTHORS_KEY, JsonUtil.toJson(muted)).apply()
        sections.values.forEach { section -> section.getItems().filter { isMuted(it, muted) }.forEach { removeItem(it) } }
        val client = FlipboardManager.instance.flapClient
        CollectionUtil.subscribeOnIo(client.getFlapService().getUserState(null)).flatMap { state ->
            state.state.data?.add("mutedAuthors", JsonUtil.getGson().toJsonTree(muted))
            client.saveUserState(state)
        }.subscribe(LoggingSingleObserver())
    }

    /**
     * Follows (or stops following) the section: its author for a profile, as the flap server
     * keeps it. The other arguments tell where the follow came from, for the usage log.
     */
    fun followSection(section: Section, follow: Boolean, showToast: Boolean, navFrom: String, vararg origin: Any?) {
        section.isFollowing = follow
        val api = FlipboardManager.instance.flapClient.getFlapService()
        val target = listOf(section.authorId ?: section.sectionId)
        CollectionUtil.subscribeOnIo(if (follow) api.followUsers(target, "flipboard", null) else api.unfollowUsers(target, "flipboard", null))
            .subscribe(LoggingSingleObserver())
    }

    /** Mutes the user of a profile. */
    fun muteUser(profile: FeedSectionLink) = muteAuthors(listOf(UserState.MutedAuthor().apply {
        authorID = profile.remoteid
        authorDisplayName = profile.title
        serviceName = "flipboard"
    }))

    private fun isMuted(item: FeedItem, muted: List<UserState.TargetAuthor>) = muted.any {
        (it.authorUsername != null && it.authorUsername == item.authorUsername) || (it.authorID != null && it.authorID == item.authorID)
    }

    /** Takes the item out of every feed of the user. */
    fun removeItem(item: FeedItem) = sections.values.forEach { if (it.findItemById(item.id) != null) it.hideItem(item) }
    /** Whether the user's social actions (comments, likes) are turned off; no account of this build turns them off. */
    fun isSocialDisabled(): Boolean = false

    fun isLikeDisabled(): Boolean = false

    fun onItemLiked(liked: Boolean) {
        likeCount += if (liked) 1 else -1
    }

    companion object {
        /** Changes of the user's accounts, as they happen. */
        @JvmField
        val EVENTS = MessageRelay<UserRequest>()

        const val UID_KEY = "uid"
        const val PROMINENCE_OVERRIDE_KEY = "prominenceOverrideType"
        const val ANONYMOUS_UID = "0"
        const val MUTED_AUTHORS_KEY = "muted_authors"
        const val PRIVATE_PROFILE_KEY = "private_profile"
    }

    /** The user's state (sections and settings) has loaded from flap. */
    val isLoaded: Boolean
        get() = state != null

    /** Loads the magazines the user owns from flap, for [getMagazine] (their owner's menus). */
    fun loadMagazines(): Observable<MagazineListResult> =
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().getMagazines(uid)))
            .doOnNext { result -> result.magazines.forEach { addMagazine(it) } }

    /** [loadMagazines], with no one waiting for the answer. */
    fun refreshMagazines() {
        loadMagazines().subscribe(LoggingSingleObserver())
    }

    /** The user's unread notifications, for a badge; nothing in this build fetches the count (flap's unreadCount). */
    var notificationsUnreadCount = 0
}
