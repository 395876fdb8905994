/*
 * Sealed base that holds the user every request subclass carries.
 */
package flipboard.service

sealed class UserRequest(val user: User)
