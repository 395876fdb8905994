package flipboard.model

import com.google.gson.JsonObject
import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's saved state on the server, at a revision; [State.data] is kept whole, as sent. */
class UserState : FlipboardBaseResponse() {
    val userid: Long = 0
    val revision: Int? = null
    val state: State = State()

    class State {
        val data: JsonObject? = null
    }

    /** An author whose items the user does not want to see. */
    open class TargetAuthor {
        var authorUsername: String? = null
        var authorDisplayName: String? = null
        var authorID: String? = null
        var serviceName: String? = null
    }

    class MutedAuthor : TargetAuthor()
}
