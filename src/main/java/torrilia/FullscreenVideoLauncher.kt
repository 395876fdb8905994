package torrilia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.Section

object FullscreenVideoLauncher {
    /**
     * Opens the video [videoUrl] of [item] (of the section [originSectionId], with its next videos
     * from [moreVideosSectionId] or else that section): a YouTube video in the YouTube player, any
     * other playable address in the video screen. [fromPlayer] tells a launch from a video screen,
     * which opens without an animation. Returns false, opening nothing, for a video that cannot play.
     */
    @JvmStatic
    @JvmOverloads
    fun launch(activity: Activity, originSectionId: String?, moreVideosSectionId: String?, itemId: String?, item: FeedItem?, videoUrl: String?,
               navFrom: String, singleTop: Boolean, fromPlayer: Boolean, startMethod: String? = null): Boolean {
        val youTubeId = YouTubeHelper.videoId(videoUrl)
        val intent = when {
            youTubeId != null -> Intent(activity, YouTubePlayerActivity::class.java)
                .putExtra("youtube_video_id", youTubeId)
                .putExtra("sid", originSectionId)
                .putExtra("extra_current_item", itemId)
                .putExtra("flipboard_nav_from", navFrom)
                .putExtra("log_usage", true)
            videoUrl != null && VideoUrlResolver.isPlayable(Uri.parse(videoUrl), item?.mimeType) ->
                TvVideoActivity.createIntent(activity, videoUrl, item?.mimeType, navFrom, originSectionId, moreVideosSectionId, itemId, singleTop, startMethod)
            else -> return false
        }
        if (fromPlayer) intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activity.startActivity(intent)
        return true
    }

    /**
     * Opens a video ad ([item], playing [videoUrl] from [view] at [position] ms, its [firedQuartiles]
     * already fired) in the video screen, under its title; [onResult] gets what the screen hands back
     * when it closes: where it stopped ("vast_seek_to"), the fired quartiles ("video_fired_imp") and
     * whether it played to its end ("result_data_playback_completed").
     */
    @JvmStatic
    fun launch(activity: FlipboardActivity, view: View, item: FeedItem, videoUrl: String, metricValues: AdMetricValues?, fromBriefing: Boolean,
               position: Int, firedQuartiles: BooleanArray, section: Section, onResult: (Intent?) -> Unit) {
        val intent = TvVideoActivity.createIntent(activity, videoUrl, item.mimeType, "persistent_video_ad", section.sectionId, null, item.id, false, null)
            .putExtra("vast_seek_to", position).putExtra("video_fired_imp", firedQuartiles).putExtra("extra_video_title", item.strippedTitle)
        activity.launchActivityForResult(intent, 1) { _, _, data -> onResult(data) }
    }
}
