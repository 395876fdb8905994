/*
 * A second request type that carries only the user.
 */
package flipboard.service

internal class UserActionRequest2(user: User) : UserRequest(user)
