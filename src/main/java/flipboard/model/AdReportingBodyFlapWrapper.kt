package flipboard.model

/** The body of the report of an ad. */
class AdReportingBodyFlapWrapper(val adReportingBody: AdReportingBody)
