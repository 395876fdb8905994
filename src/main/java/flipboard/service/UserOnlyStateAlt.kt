/*
 * A second UserRequest subtype that takes only a User and adds no members.
 */
package flipboard.service

class UserOnlyStateAlt(user: User) : UserRequest(user)
