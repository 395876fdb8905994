/*
 * A flap answer whose items are section links, empty by default.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class UserListResult : FlipboardBaseResponse() {
    val items: List<FeedSectionLink> = emptyList()
}
