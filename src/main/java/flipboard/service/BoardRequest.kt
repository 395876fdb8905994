/*
 * Request that ties a user to a board's remote id.
 */
package flipboard.service

internal class BoardRequest(user: User, val boardRemoteId: String) : UserRequest(user)
