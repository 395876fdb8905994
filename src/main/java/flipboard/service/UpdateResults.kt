/*
 * Mutable update outcome: a revision number and a new-user-id flag.
 */
package flipboard.service

internal data class UpdateResults(
    var discoveredNewRevision: Int = 0,
    var foundNewUserId: Boolean = false,
)
