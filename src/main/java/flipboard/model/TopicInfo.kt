package flipboard.model

/** A topic (or another section) that a board can be made of. */
open class TopicInfo(
    val remoteid: String,
    val title: String?,
    val service: String? = "flipboard",
    /** How the board can be tuned; "none" when it cannot. */
    val customizationType: String? = null,
) {
    val isTopic: Boolean
        get() = remoteid.startsWith("topic/")
}
