package flipboard.model.flapresponse

/** Whether an email address can sign up ([valid]); error code 3109 when an account already has it. */
class CheckEmailResponse : FlipboardBaseResponse() {
    val valid: Boolean = false
}
