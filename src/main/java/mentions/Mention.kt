package mentions

/** A user who can be mentioned: one found by the mention search, or the author replied to. */
data class Mention(
    val remoteId: String,
    val displayName: String,
    val handle: String? = null,
    val imageUrl: String? = null,
)
