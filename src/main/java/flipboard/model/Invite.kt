package flipboard.model

/** An invitation to contribute to a magazine: the magazine it opens and the token that accepts it. */
class Invite {
    var magazineTarget: String? = null
    var inviteToken: String? = null
    /** The magazine's title. */
    var title: String? = null
    /** Why the invite can no longer be accepted, as flap tells it. */
    var errormessage: String? = null

    fun getInviteFailureMessage(): String? = errormessage
}
