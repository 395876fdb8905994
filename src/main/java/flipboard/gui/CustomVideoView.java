/*
 * A VideoView with three extra behaviors. It measures itself to a computed video size. It reports
 * playback and buffering percentages through callbacks on a 400 ms polling loop. It keeps a
 * running total of watch time. start begins the polling loop and opens a timing span; pause,
 * getTotalWatchedTime and the start of a seek-bar drag close the span into totalWatchedMs, and
 * setVideoURI clears both timing fields. Every touch is passed to the TouchCallback and left
 * unconsumed.
 */
package flipboard.gui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import util.ScreenUtil;

public class CustomVideoView extends VideoView {
    private TouchCallback touchCallback;
    private BufferingCallback bufferingCallback;
    private ProgressCallback progressCallback;
    private int videoWidth = 480;
    private int videoHeight = 360;
    /**
     * Stays -1 until start reads the duration. Progress is reported only while it is positive.
     */
    private int duration = -1;
    private final Handler handler = new Handler();
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public CustomVideoView(Context context, TouchCallback touchCallback, ProgressCallback progressCallback) {
        super(context);
        this.touchCallback = touchCallback;
        this.progressCallback = progressCallback;
    }

    /**
     * A zero width or height is ignored, which also keeps the divisions below from dividing by
     * zero. When heightHint is 2, the video is fitted inside a landscape box of the screen's long
     * side by short side. For example, a 640x360 video on a 1080x2340 screen becomes 1920x1080.
     * Any other hint uses the screen's short side as the width and scales the height to match.
     */
    public void setVideoSize(int w, int h, int heightHint) {
        if (w != 0 && h != 0) {
            if (heightHint == 2) {
                int scaledMin = Math.min(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
                int scaledMax = Math.max(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
                // Compares aspect ratios by cross-multiplying, which stays in integer math. A
                // video wider than the box fills the box's width; otherwise it fills the height.
                if (w * scaledMin > h * scaledMax) {
                    videoWidth = scaledMax;
                    videoHeight = (h * scaledMax) / w;
                } else {
                    videoWidth = (w * scaledMin) / h;
                    videoHeight = scaledMin;
                }
            } else {
                videoWidth = Math.min(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
                videoHeight = (h * videoWidth) / w;
            }
            this.getHolder().setFixedSize(videoWidth, videoHeight);
            this.requestLayout();
            this.invalidate();
        }
    }

    /**
     * Runs only while playing and while at least one callback is set. Each run reposts itself
     * after 400 ms, so the loop ends on its own once playback stops. Progress is an integer
     * percent: a position of 30000 ms out of 120000 ms gives 25.
     */
    void updateProgress() {
        if (this.isPlaying() && (progressCallback != null || bufferingCallback != null)) {
            if (progressCallback != null && duration > 0) {
                progressCallback.onProgress((100 * getCurrentPosition()) / duration);
            }
            if (bufferingCallback != null) {
                bufferingCallback.onBufferingUpdate(getBufferPercentage());
            }
            this.handler.postDelayed(progressRunnable, 400);
        }
    }

    /**
     * A value of 0 means no timing span is open.
     */
    long playStartTime;
    private long totalWatchedMs;

    /**
     * Adds the time since playStartTime and then clears it, so calling this twice does not count
     * the same span twice.
     */
    void accumulateWatchTime() {
        if (playStartTime != 0) {
            totalWatchedMs += SystemClock.elapsedRealtime() - playStartTime;
        }
        playStartTime = 0;
    }

    /**
     * Closes the open span first. Calling this during playback therefore stops counting until
     * start or the end of a seek drag sets a new start time.
     */
    public long getTotalWatchedTime() {
        accumulateWatchTime();
        return totalWatchedMs;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent measure specs are ignored; the view is always exactly the computed video size.
        this.setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchCallback.onTouch();
        return false;
    }

    @Override
    public void pause() {
        super.pause();
        accumulateWatchTime();
    }

    public void setBufferingUpdateCallback(BufferingCallback callback) {
        this.bufferingCallback = callback;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // Looks up the platform's internal progress bar by resource name. Starting a drag closes
        // the timing span and releasing opens a new one, so time spent scrubbing is not counted.
        SeekBar seekBar = controller.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                accumulateWatchTime();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                playStartTime = SystemClock.elapsedRealtime();
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        playStartTime = 0;
        totalWatchedMs = 0;
    }

    @Override
    public void start() {
        // Does nothing if already playing. Duration, polling and timing start only when a progress
        // callback exists. Removing pending callbacks first keeps two polling loops from running
        // at once.
        if (!isPlaying()) {
            super.start();
            if (progressCallback != null) {
                duration = getDuration();
                handler.removeCallbacks(progressRunnable);
                updateProgress();
                playStartTime = SystemClock.elapsedRealtime();
            }
        }
    }

    public interface BufferingCallback {
        public void onBufferingUpdate(int percent);
    }

    public interface TouchCallback {
        public void onTouch();
    }

    public interface ProgressCallback {
        public void onProgress(int percent);
    }
}
