/*
 * Event carrying a user and whether their titles changed.
 */
package flipboard.service

class UserTitlesChangedEvent @JvmOverloads constructor(user: User, val titlesChanged: Boolean = false) : UserRequest(user)
