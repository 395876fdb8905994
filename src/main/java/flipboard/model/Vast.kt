package flipboard.model

/** A VAST video ad as the ad server sends it: the ad's impression URLs and its creatives. */
class Vast {
    var ad: Ad? = null

    class Ad {
        var impression: List<String>? = null
        var creatives: List<Creative>? = null
    }

    class Creative {
        var linear: Linear? = null
    }

    /** A linear (video) creative: its media files, tracking URLs and click URLs. */
    class Linear {
        var mediaFiles: List<MediaFile>? = null
        var tracking: Tracking? = null
        var clickThrough: String? = null
        var clickTracking: List<String>? = null
    }

    class MediaFile {
        var uri: String? = null
        var type: String? = null
        var width = 0
        var height = 0
    }
}
