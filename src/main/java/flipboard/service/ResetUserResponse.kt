package flipboard.service

/** The flag the server may put in the first entry of any answer: {"resetUser": true}. */
class ResetUserResponse {
    private val resetUser: Boolean = false

    fun shouldResetUser(): Boolean = resetUser
}
