package flipboard.gui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.toolbox.usage.UsageEvent

/**
 * Plays one video at a time in [playerView] with ExoPlayer, showing [loadingView] while it buffers.
 * It tells its [Listener] the progress, when playback starts and stops, and, when the video is let
 * go, how long it was watched. [controlView] gets the player for its buttons. With a preroll ad tag,
 * the first [play] plays the ad through the IMA ads loader and the video once its ads are done.
 */
class VideoComponent(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val autoPlay: Boolean = true,
    private val controlView: TvPlayerControlView? = null,
) {
    interface Listener {
        /** An event of the preroll ad; [isLive] tells a live stream. */
        fun onAdEvent(event: AdEvent, isLive: Boolean) {}

        fun onAdsDone() {}

        /** Playback started ([fullscreen] true) or stopped. */
        fun onFullscreenChanged(fullscreen: Boolean) {}

        /** How far the video is played, 0 to 100, and its length in ms. */
        fun onProgress(percent: Float, videoDuration: Long) {}

        /** The video is let go after [total] ms of playing; [duration] is its length in seconds. */
        fun onPlayTime(total: Long, duration: Int) {}
    }

    private var player: ExoPlayer? = null
    private var listener: Listener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val progressRunnable = Runnable { reportProgress() }

    /** Watched time of the loaded video, and when the running span began (0 when not playing). */
    private var watchedMs = 0L
    private var playStartedAt = 0L

    /** Why a preroll does or does not play before the video, and the ad tag it plays from. */
    var prerollReason: UsageEvent.PrerollReason? = null
        private set
    var prerollAdTag: Uri? = null
        private set

    /** The preroll's loader while its ad plays; whether it has played; whether the video plays after it. */
    private var adsLoader: AdsLoader? = null
    private var prerollDone = false
    private var playAfterAds = false

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            loadingView.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            if (state == Player.STATE_ENDED) reportProgress()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                playStartedAt = SystemClock.elapsedRealtime()
                reportProgress()
            } else {
                closeWatchSpan()
            }
            listener?.onFullscreenChanged(isPlaying)
        }
    }

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    val isMuted: Boolean
        get() = player?.volume == 0f

    /** Starts loading [url]; it plays once [play] is called, or at once with autoPlay. */
    fun load(url: String, mimeType: String?, listener: Listener) {
        this.listener = listener
        val player = player ?: ExoPlayer.Builder(playerView.context).build().also {
            it.addListener(playerListener)
            player = it
            playerView.useController = false
            playerView.player = it
            controlView?.player = it
        }
        loadingView.visibility = View.VISIBLE
        player.setMediaItem(MediaItem.Builder().setUri(url).setMimeType(mimeType).build())
        player.playWhenReady = autoPlay
        player.prepare()
    }

    fun setPrerollReason(reason: UsageEvent.PrerollReason) {
        prerollReason = reason
    }

    fun setPrerollAdTag(adTag: Uri?) {
        prerollAdTag = adTag
    }

    fun play() {
        val adTag = prerollAdTag
        if (adTag != null && !prerollDone) {
            playAfterAds = true
            if (adsLoader == null) adsLoader = AdsLoader { onAdEvent(it) }.also { it.requestAds(adTag.toString()) }
            return
        }
        player?.play()
    }

    fun pause() {
        playAfterAds = false
        player?.pause()
    }

    private fun onAdEvent(event: AdEvent) {
        listener?.onAdEvent(event, player?.isCurrentMediaItemLive == true)
        if (event.type == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
            prerollDone = true
            adsLoader?.release()
            adsLoader = null
            listener?.onAdsDone()
            if (playAfterAds) player?.play()
        }
    }

    /** Width over height of the video, from its track; 0 while unknown. */
    fun aspectRatio(): Float {
        val group = player?.currentTracks?.groups?.firstOrNull { it.type == C.TRACK_TYPE_VIDEO } ?: return 0f
        val format = group.getTrackFormat(0)
        return if (format.width > 0 && format.height > 0) format.width * format.pixelWidthHeightRatio / format.height else 0f
    }

    /** The video's length in ms; 0 while unknown. */
    fun duration(): Long = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    fun currentPosition(): Long = player?.currentPosition ?: 0L

    fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    /** Lets the video go: the listener hears how long it was watched, and the player is released. */
    fun release() {
        adsLoader?.release()
        adsLoader = null
        val player = player ?: return
        closeWatchSpan()
        listener?.onPlayTime(watchedMs, (duration() / 1000).toInt())
        handler.removeCallbacks(progressRunnable)
        player.removeListener(playerListener)
        player.release()
        playerView.player = null
        controlView?.player = null
        this.player = null
    }

    /** Starts over for the next video: no watched time, no preroll decision. */
    fun reset() {
        watchedMs = 0
        playStartedAt = 0
        prerollReason = null
        prerollAdTag = null
        adsLoader?.release()
        adsLoader = null
        prerollDone = false
    }

    private fun closeWatchSpan() {
        if (playStartedAt > 0) watchedMs += SystemClock.elapsedRealtime() - playStartedAt
        playStartedAt = 0
    }

    /** Reports the progress, and again every 250 ms while the video plays. */
    private fun reportProgress() {
        handler.removeCallbacks(progressRunnable)
        val player = player ?: return
        val duration = duration()
        if (duration > 0) {
            val percent = if (player.playbackState == Player.STATE_ENDED) 100f else (100f * player.currentPosition / duration).coerceIn(0f, 100f)
            listener?.onProgress(percent, duration)
        }
        if (player.isPlaying) handler.postDelayed(progressRunnable, 250)
    }
}
