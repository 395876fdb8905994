package flipboard.service

/** The user connected an account at [service]. */
class AccountAddedRequest(user: User, val service: String) : UserRequest(user)
