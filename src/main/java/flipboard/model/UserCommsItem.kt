package flipboard.model

/**
 * A message for the user (a tip, a dialog...); one without an id cannot be shown or marked seen.
 * [type] says how it shows and [displayStyleType] in which form; [pages] are the screens of a
 * full-screen EDU item.
 */
class UserCommsItem {
    val id: String? = null
    val type: UserCommsType? = null
    val displayStyleType: UserCommsDisplayType? = null
    val title: String? = null
    val description: String? = null
    val acceptButtonTitle: String? = null
    val acceptButtonAction: UserCommsAction? = null
    val closeButtonTitle: String? = null
    /** Where a tooltip points from its anchor: "top" or "bottom". */
    val orientation: String? = null
    /** How long a snackbar shows, as Snackbar's durations. */
    val duration: Int = 0
    val pages: List<Page>? = null

    val isValid: Boolean
        get() = id != null

    /** One screen of a full-screen EDU item. */
    class Page {
        val title: String? = null
        val description: String? = null
    }
}

class UserCommsAction {
    val type: UserCommsActionType? = null
    val value: String? = null
}

enum class UserCommsActionType { URL, SEQUENCE }

enum class UserCommsType { DIALOG, TOOLTIP, DIRECT_RESPONSE, EDU }

enum class UserCommsDisplayType { HINT, TOAST, SNACKBAR, FULL_SCREEN, SLIDE_UP_SHEET }
