package flipboard.service

/** One of the user's accounts: "flipboard" for the user's own, or a connected service's. */
class Account(val service: String, val email: String?, val name: String? = null, val isEmailVerified: Boolean = false)
