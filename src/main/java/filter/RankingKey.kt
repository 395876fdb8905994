/*
 * Maps ranking keys to their response strings and parses them back.
 */
package filter

enum class RankingKey(val responseValue: String) {
    PERSONALIZED("personalized"),
    AGE("age"),
    BATTING_AVG("batting_avg"),
    CTR("ctr"),
    POPULARITY("popularity"),
    SOCIAL("social"),
    COMMENT_COUNT("comment_count"),
    FLIP_COUNT("flip_count"),
    LIKE_COUNT("like_count"),
    SHARE_COUNT("share_count"),
    TWEET_COUNT("tweet_count"),
    VIEW_COUNT("view_count"),
    VIEW_TIME("view_time");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or an unknown value such as "Age" falls
         * back to PERSONALIZED.
         */
        fun fromResponseValue(responseValue: String?): RankingKey {
            return entries.firstOrNull { it.responseValue == responseValue } ?: PERSONALIZED
        }

        /**
         * Builds a new list on each read: PERSONALIZED, then AGE.
         */
        val defaultValues: List<RankingKey>
            get() = listOf(PERSONALIZED, AGE)
    }
}
