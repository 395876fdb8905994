package flipboard.model

/**
 * A magazine as flap lists it: the user's own or one the user contributes to. Its [remoteid] is
 * also the id of its section; a flip names it by [magazineTarget].
 */
class Magazine {
    var remoteid: String = ""
    var title: String = ""
    var description: String? = null
    var imageURL: String? = null
    var service: String = "flipboard"
    var feedType: String = "magazine"
    var magazineTarget: String? = null
    /** "public" or "private". */
    var magazineVisibility: String? = null
    /** Only a user whose email is verified may flip into it. */
    var requiresVerifiedEmail: Boolean = false
    /** When it was made and last flipped into, in ms since 1970. */
    var createdTime: Long = 0
    var lastUpdatedTime: Long = 0

    val isMagazineVisible: Boolean
        get() = magazineVisibility != "private"

    /** The user who made it. */
    var ownerid: String? = null
    var magazineContributorsCanInviteOthers: Boolean = false

    /** The name of the user who made it. */
    var authorDisplayName: String? = null
}
