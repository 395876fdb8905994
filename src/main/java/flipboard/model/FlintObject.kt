package flipboard.model

/** The ad server's answer: the ads for the page asked for. */
class FlintObject {
    var ads: List<Ad>? = null
}
