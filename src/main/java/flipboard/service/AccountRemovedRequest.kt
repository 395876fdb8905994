package flipboard.service

/** The user's account at [service] is gone. */
class AccountRemovedRequest(user: User, val service: String) : UserRequest(user)
