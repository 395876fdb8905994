/*
 * A flap answer whose results list user messages, empty by default.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class UserCommsResponse : FlipboardBaseResponse() {
    val results: List<UserCommsItem> = emptyList()
}
