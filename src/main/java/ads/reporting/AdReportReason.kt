package ads.reporting

/** Why a user reports an ad; its name is the report's type. */
enum class AdReportReason { deceptive, broken, irrelevant, inappropriate, fake }
