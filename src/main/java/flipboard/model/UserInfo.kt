package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A flap answer about the user: who signed in, with the services linked to the account. */
class UserInfo : FlipboardBaseResponse() {
    val userid: Long = 0
    val myServices: List<UserService> = emptyList()
    /** The failure's words for the user, when flap gives them. */
    val displaymessage: String? = null
    /** Only followers see a private profile's activity. */
    val privateProfile: Boolean = false
}
