package flipboard.service

import flipboard.model.UserService
import flipboard.model.UserState
import rxutil.MessageRelay

/** The app's user: the signed-in account, or an anonymous one with uid [ANONYMOUS_UID]. */
class User(val uid: String, services: List<UserService> = emptyList()) {
    private val sections = LinkedHashMap<String, Section>()
    private val accounts = HashMap<String, Account>(services.associate { it.service to Account(it) })

    /** The user's state as last loaded from or saved to flap; null until it has loaded. */
    var state: UserState? = null

    /** A signed-in user has agreed to the terms that the sign-up screen shows. */
    fun hasAcceptedTerms(): Boolean = !isAnonymous()

    /** A private profile may not comment until it is made public. */
    var privateProfile: Boolean = false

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

    /** The layout density the user chose for all sections ("highDensity", "lowDensity"); null is automatic. */
    fun getProminenceOverrideType(): String? = userSettings.getString(PROMINENCE_OVERRIDE_KEY, null)

    fun setProminenceOverrideType(type: String?) {
        userSettings.edit().apply { if (type == null) remove(PROMINENCE_OVERRIDE_KEY) else putString(PROMINENCE_OVERRIDE_KEY, type) }.apply()
    }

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
    }
}
