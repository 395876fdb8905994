package flipboard.model

/** A message for the user (a tip, a dialog...); one without an id cannot be shown or marked seen. */
class UserCommsItem {
    val id: String? = null

    val isValid: Boolean
        get() = id != null
}
