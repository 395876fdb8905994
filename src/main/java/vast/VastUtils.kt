package vast

import flipboard.model.Tracking
import flipboard.model.Vast

/** Reads a VAST ad's linear creatives. */
object VastUtils {
    private fun linears(vast: Vast?) = vast?.ad?.creatives.orEmpty().mapNotNull { it.linear }

    /** The first media file the player can play (an MP4), else the first one. */
    @JvmStatic
    fun pickMediaFile(mediaFiles: List<Vast.MediaFile>?): Vast.MediaFile? =
        mediaFiles?.firstOrNull { it.type == "video/mp4" && it.uri != null } ?: mediaFiles?.firstOrNull()

    @JvmStatic
    fun getTrackingEvents(vast: Vast?): List<Tracking> = linears(vast).mapNotNull { it.tracking }

    @JvmStatic
    fun getClickTrackers(vast: Vast?): List<String> = linears(vast).flatMap { it.clickTracking.orEmpty() }

    @JvmStatic
    fun getClickThroughTrackers(vast: Vast?): List<String> = linears(vast).mapNotNull { it.clickThrough }
}
