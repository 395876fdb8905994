package flipboard.model

/** An item that the server knows by a social id: what a comment is posted on. */
interface ItemFromServer {
    val socialActivityId: String?
}
