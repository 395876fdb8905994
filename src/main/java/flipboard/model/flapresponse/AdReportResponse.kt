package flipboard.model.flapresponse

/** The answer to a report of an ad: where to upload its screenshot and contents, when asked for. */
class AdReportResponse : FlipboardBaseResponse() {
    var presignedUrl: String? = null
}
