/*
 * A flap answer listing contributors as Commentary entries, empty by default.
 */
package flipboard.model.flapresponse

import flipboard.model.Commentary

class ContributorsResponse : FlipboardBaseResponse() {
    val contributors: List<Commentary> = emptyList()
}
