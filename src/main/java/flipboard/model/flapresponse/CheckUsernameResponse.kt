package flipboard.model.flapresponse

/** Whether no account has the username yet. */
class CheckUsernameResponse : FlipboardBaseResponse() {
    val available: Boolean = false
}
