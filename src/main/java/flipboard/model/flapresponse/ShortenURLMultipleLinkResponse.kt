package flipboard.model.flapresponse

/** The short URL of a link alone and the one that also names the item it was shared from. */
data class ShortenURLMultipleLinkResponse(val result: String?, val resultWithItem: String?)
