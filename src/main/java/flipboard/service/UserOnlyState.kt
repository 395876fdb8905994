package flipboard.service

/**
 * A UserRequest subtype built from a User alone, adding no members.
 */
class UserOnlyState(user: User) : UserRequest(user)
