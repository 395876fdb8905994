package flipboard.model.flapresponse

/** What every flap answer carries: whether it worked, and why not. */
open class FlipboardBaseResponse {
    val success: Boolean = false
    val errormessage: String? = null
}
