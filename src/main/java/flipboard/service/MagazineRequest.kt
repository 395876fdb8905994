/*
 * Request that ties a user to a magazine's remote id.
 */
package flipboard.service

internal class MagazineRequest(user: User, val magazineRemoteId: String) : UserRequest(user)
