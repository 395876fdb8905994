/*
 * A flap answer listing communities, each read as a Magazine; null when absent.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class CommunityListResult : FlipboardBaseResponse() {
    val communities: List<Magazine>? = null
}
