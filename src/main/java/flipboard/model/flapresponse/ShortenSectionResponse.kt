package flipboard.model.flapresponse

/** [result] is the short URL of the section, [permalink] its lasting one. */
class ShortenSectionResponse : FlipboardBaseResponse() {
    val result: String = ""
    val permalink: String = ""
}
