package flipboard.model

/** A link to a section, by its remote id. */
class FeedSectionLink {
    var remoteid: String? = null
    var title: String? = null
    var imageURL: String? = null
    var feedType: String? = null
    /** The section's share link, once made. */
    var sourceURL: String? = null
    var service: String? = null
    /** For the link to an author: the author's name and user names. */
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var userID: String? = null

    val name: String?
        get() = title

    val image: String?
        get() = imageURL
}

/** The same link in the form the Compose screens take. */
fun FeedSectionLink.toValidSectionLink() = com.flipboard.data.models.ValidSectionLink(remoteid.orEmpty(), feedType, title,
    com.flipboard.data.models.ValidImage.create(originalURL = imageURL, largeURL = imageURL))
