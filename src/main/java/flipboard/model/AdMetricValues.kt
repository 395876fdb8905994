package flipboard.model

/**
 * The metric values the ad server gave an ad: each one is posted back to it when the user acts on
 * the ad, or as a video ad plays (the quartiles at 0, 25, 50, 75 and 100 percent).
 */
class AdMetricValues {
    var like: String? = null
    var comment: String? = null
    var share: String? = null
    var viewed: String? = null
    var pause: String? = null
    var rewind: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    /** Posted on every playback tick of a video ad. */
    var playback_duration: String? = null
    var playback_0: String? = null
    var playback_25: String? = null
    var playback_50: String? = null
    var playback_75: String? = null
    var playback_100: String? = null

    /** The value of quartile [quartile] (0 to 4). */
    fun getImpressionForPosition(quartile: Int): String? = when (quartile) {
        0 -> playback_0
        1 -> playback_25
        2 -> playback_50
        3 -> playback_75
        else -> playback_100
    }
}
