package torrilia

import android.net.Uri
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import flipboard.util.FlipLog

object YouTubeHelper {
    @JvmField
    val log: FlipLog = FlipLog.create("youtube")

    /** The YouTube player's API key; the app's own key goes here. */
    private const val API_KEY = "YOUR_YOUTUBE_API_KEY"

    /** A YouTube player, initialized for [listener]. */
    @JvmStatic
    fun createPlayerFragment(listener: YouTubePlayer.OnInitializedListener): YouTubePlayerSupportFragment =
        YouTubePlayerSupportFragment.newInstance().also { it.initialize(API_KEY, listener) }

    /** The id of the YouTube video at [url] (youtube.com/watch?v=ID or youtu.be/ID); null for another address. */
    @JvmStatic
    fun videoId(url: String?): String? {
        val uri = url?.let { Uri.parse(it) } ?: return null
        val host = uri.host?.removePrefix("www.")?.removePrefix("m.")
        return when (host) {
            "youtube.com" -> uri.getQueryParameter("v")
            "youtu.be" -> uri.lastPathSegment
            else -> null
        }
    }
}
