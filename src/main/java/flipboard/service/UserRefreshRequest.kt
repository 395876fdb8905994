/*
 * Request that carries only the user, for refreshing it.
 */
package flipboard.service

internal class UserRefreshRequest(user: User) : UserRequest(user)
