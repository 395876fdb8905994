package flipboard.model.flapresponse

/** What every flap answer carries: whether it worked, and why not. */
open class FlipboardBaseResponse {
    val success: Boolean = false
    val errormessage: String? = null
    /** Why it did not work, as a number (1108 for a comment held as toxic, 1109 for an unverified email). */
    val errorcode: Int = 0
}
