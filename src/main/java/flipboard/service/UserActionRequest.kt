/*
 * Request that carries only the user, for user actions.
 */
package flipboard.service

class UserActionRequest(user: User) : UserRequest(user)
