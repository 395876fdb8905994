package flipboard.gui

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.exoplayer2.Player
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

/**
 * The video screen's controls over the player: previous, play or pause, next, fullscreen, and the
 * position. They show on demand and hide themselves a few seconds later.
 */
class TvPlayerControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** What the controls ask of the screen. */
    interface Listener {
        /** The next video of the section, or null. */
        fun getVideoItem(): FeedItem?

        fun onToggleFullscreen()

        val isFullscreen: Boolean

        /** Whether the item playing is a video of a section, so it has neighbours. */
        val isVideoItem: Boolean

        /** Whether the previous video can be played. */
        val hasPreviousVideo: Boolean

        /** Whether the next video can be played. */
        val hasNextVideo: Boolean

        /** Plays the next video. */
        fun onNextVideo(method: UsageEvent.PlaybackStartMethodData)

        /** Plays the previous video. */
        fun onPreviousVideo(method: UsageEvent.PlaybackStartMethodData)

        fun onPlaybackPaused()

        val currentPosition: Long

        val duration: Long
    }

    /** The player that play and pause act on. */
    var player: Player? = null

    private var listener: Listener? = null
    private var showHideCallback: ((Boolean) -> Unit)? = null
    private val previousButton: Button
    private val playPauseButton: Button
    private val nextButton: Button
    private val fullscreenButton: Button
    private val positionView: TextView
    private val nextTitleView: TextView
    private val hideRunnable = Runnable { hide() }

    init {
        inflate(context, R.layout.tv_player_control_view, this)
        previousButton = findViewById(R.id.tv_player_control_previous)
        playPauseButton = findViewById(R.id.tv_player_control_play_pause)
        nextButton = findViewById(R.id.tv_player_control_next)
        fullscreenButton = findViewById(R.id.tv_player_control_fullscreen)
        positionView = findViewById(R.id.tv_player_control_position)
        nextTitleView = findViewById(R.id.tv_player_control_next_title)
        previousButton.setOnClickListener { listener?.onPreviousVideo(UsageEvent.PlaybackStartMethodData.previous_button) }
        nextButton.setOnClickListener { listener?.onNextVideo(UsageEvent.PlaybackStartMethodData.next_button) }
        fullscreenButton.setOnClickListener { listener?.onToggleFullscreen() }
        playPauseButton.setOnClickListener { togglePlayback() }
        visibility = GONE
    }

    fun setMediaPlayerController(listener: Listener) {
        this.listener = listener
    }

    /** [callback] hears true when the controls show and false when they hide. */
    fun setShowHideCallback(callback: (Boolean) -> Unit) {
        showHideCallback = callback
    }

    fun isShowing() = visibility == VISIBLE

    /** Shows the controls as they stand now, until they hide themselves. */
    fun show() {
        update()
        visibility = VISIBLE
        showHideCallback?.invoke(true)
        scheduleHide()
    }

    fun hide() {
        removeCallbacks(hideRunnable)
        visibility = GONE
        showHideCallback?.invoke(false)
    }

    /** Hides the controls three seconds from now. */
    fun scheduleHide() {
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, 3000)
    }

    private fun togglePlayback() {
        val player = player ?: return
        if (player.isPlaying) {
            player.pause()
            listener?.onPlaybackPaused()
        } else {
            player.play()
        }
        update()
        scheduleHide()
    }

    private fun update() {
        val listener = listener ?: return
        val neighbours = if (listener.isVideoItem) VISIBLE else GONE
        previousButton.visibility = neighbours
        nextButton.visibility = neighbours
        previousButton.isEnabled = listener.hasPreviousVideo
        nextButton.isEnabled = listener.hasNextVideo
        nextTitleView.text = listener.getVideoItem()?.strippedTitle
        fullscreenButton.visibility = if (listener.isFullscreen) GONE else VISIBLE
        playPauseButton.setText(if (player?.isPlaying == true) R.string.video_pause else R.string.video_play)
        positionView.text = DateUtils.formatElapsedTime(listener.currentPosition / 1000) + " / " + DateUtils.formatElapsedTime(listener.duration / 1000)
    }
}
