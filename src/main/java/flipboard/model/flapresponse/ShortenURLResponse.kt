package flipboard.model.flapresponse

/** [result] is the short URL. */
class ShortenURLResponse : FlipboardBaseResponse() {
    val result: String? = null
}
