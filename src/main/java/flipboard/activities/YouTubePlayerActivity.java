/*
 * Plays one YouTube video in a player fragment placed in this screen's video container, taking the
 * video id from the intent extras. Once the player initializes, fullscreen changes hide or show
 * the toolbar and system UI, and a recoverable init failure shows an error dialog whose result
 * re-initializes the fragment. When pinch gestures are enabled, a two-finger gesture that does not
 * spread the fingers more than 10% closes the screen. With usage logging on, the item open is
 * recorded in onCreate and the view in onDestroy, and finish posts the active time to the section
 * event bus.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionEventBus;
import flipboard.gui.section.SectionViewEvent;
import flipboard.history.ViewHistory;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipLog;

import util.ScreenUtil;

import usage.ItemTracker;

import torrilia.YouTubeHelper;

public class YouTubePlayerActivity extends SectionBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    private static FlipLog LOG2 = YouTubeHelper.log;

    /**
     * Kept so only one error dialog shows at a time and so the recovery result can dismiss it.
     */
    private Dialog errorDialog;
    private String videoId;
    private YouTubePlayerSupportFragment playerFragment;
    /**
     * Set in onInitializationSuccess and released and cleared in onDestroy.
     */
    private YouTubePlayer player;
    /**
     * Controls both the open tracking in onCreate and the view tracking in onDestroy.
     */
    private boolean logUsage;
    private String navFrom;

    // pinch gesture
    private double pinchDistance;
    /**
     * Zero means no pinch is in progress; set when a second finger goes down and reset after a
     * spread.
     */
    private double pinchStartDistance;
    private FLToolbar toolbar;

    /**
     * Mirrors the player's last fullscreen callback so onPlaying can reapply the matching system
     * UI.
     */
    boolean fullscreen = false;

    /**
     * Item actions are added only when there is an item; the toolbar's menu is then passed to the
     * base onCreateOptionsMenu.
     */
    private void updateToolbar() {
        toolbar = getFLToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setupNavigation(true, !launchedByFlipboard, null);
        Menu menu = toolbar.getMenu();
        if (item != null) {
            FeedItem feedItem = item.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            // The last argument is false when the screen was opened from the briefing or when
            // openedFromSeneca is set.
            toolbar.setupItemActions(section, feedItem, true, item, "detail", !openedFromBriefing && !openedFromSeneca);
            super.onCreateOptionsMenu(menu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG2.debug("creating YouTubePlayerActivity");

        // If we lack important data, we need to stop now!
        if (item == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        setUsesFullscreenLayout(true);

        setContentView(R.layout.youtube_player);
        // updateToolbar below reassigns this field from getFLToolbar.
        toolbar = (FLToolbar) findViewById(R.id.toolbar);
        updateToolbar();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }

        // handle messed up cases where there might be extra crap past the ID
        if (videoId != null) {
            // Example: "abc123?t=5" is cut to "abc123"; an id without '?' stays as it is.
            int extra = videoId.indexOf('?');
            if (extra >= 0) {
                videoId = videoId.substring(0, extra);
            }
        }

        // Extras can exist without an id, so the screen also closes when neither an id nor an item
        // is available.
        if (videoId == null && item == null) {
            finish();
            return;
        }

        if (playerFragment == null) {
            playerFragment = YouTubeHelper.createPlayerFragment(this);
        }

        if (extras != null) {
            navFrom = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);
            // Both the open and the history entry need an item; log_usage alone is not enough.
            if (logUsage && item != null) {
                ItemTracker.trackItemOpen(item, section, navFrom, null, null, -1, false);
                ViewHistory.addItem(item);
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.video_container, playerFragment);
        transaction.commit();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        player.addFullscreenControlFlag(8);
        player.addFullscreenControlFlag(4);
        // Routes player fullscreen toggles to onFullscreen.
        player.setOnFullscreenListener(this);
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onBuffering(boolean z) {
                // not used
            }

            @Override
            public void onPaused() {
                // not used
            }

            @Override
            public void onPlaying() {
                // Reapplies the system UI state on each play so it matches the last fullscreen
                // state.
                if (fullscreen) {
                    ScreenUtil.hideSystemUi(YouTubePlayerActivity.this);
                } else {
                    ScreenUtil.showSystemUi(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onSeekTo(int i) {
                // not used
            }

            @Override
            public void onStopped() {
                // not used
            }
        });

        // A restored player is not told to load the video again.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            hideToolbar();
            ScreenUtil.hideSystemUi(this);
        } else {
            ScreenUtil.showSystemUi(this);
            showToolbar();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        // Recoverable errors open the library's dialog with request code 1, which onActivityResult
        // handles; any other error shows a toast with the error text.
        if (error.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = error.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(this.getString(R.string.error_player), error.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the one used for the error dialog, triggers recovery: the dialog is
        // dismissed and cleared so a later failure can show a new one, then the fragment is
        // initialized again.
        if (requestCode == 1) {
            FlipLog.main.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy and nulled so onPause and later calls skip
        // it.
        if (player != null) {
            player.release();
            player = null;
        }
        if (this.logUsage && item != null) {
            // Reports the accumulated active time for the item opened in onCreate.
            ItemTracker.trackItemViewed(item, section, false, 1, 1, this.activeTime, navFrom, null, false, -1, false);
        }
        super.onDestroy();
    }

    /**
     * Nothing is written to outState and super is not called, so no saved state is added by this
     * class or its base classes.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // Do nothing.
    }

    @Override
    protected void onPause() {
        // isPlaying or pause can throw IllegalStateException; it is logged so super.onPause still
        // runs.
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException ex) {
            FlipLog.main.error("%s", ex);
        }
        super.onPause();
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }

    @Override
    protected void applyExitTransition() {
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With pinch gestures disabled, every event goes straight to the normal dispatch.
        if (FlipboardManager.getInstance().isPinchGestureEnabled()) {
            int action = ev.getAction();
            // Distance between the first two pointers. Example: (100,200) and (400,600) give dx
            // 300, dy 400, distance 500.
            if (ev.getPointerCount() >= 2) {
                float x = Math.abs(ev.getX(0) - ev.getX(1));
                float y = Math.abs(ev.getY(0) - ev.getY(1));
                pinchDistance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }

            // cache the touched distance when the second finger goes down
            if (ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_POINTER_2_DOWN) {

                // Since && binds tighter than ||, this runs on a two-pointer ACTION_DOWN or on any
                // ACTION_POINTER_2_DOWN.
                pinchStartDistance = pinchDistance;
            }

            // a finger is lifted
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {

                // close the video unless the fingers were spread more than 10% apart
                if (pinchStartDistance > 0 && pinchDistance <= pinchStartDistance * 1.1) {
                    finish();
                    return true;
                } else {
                    pinchStartDistance = 0;
                }
            }

            // Multi-touch events are consumed here and never reach the player.
            if (ev.getPointerCount() > 1) {
                // 2+ fingers touching, don't dispatch the event
                return false;
            }

            // Single-pointer events reach the views.
            try {
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // log and swallow the exception
                FlipLog.main.error("%s", e);
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // Adds the current resumed span to the stored active time. Example: stored 10000 ms,
        // resumed 4000 ms ago, gives 14000 ms. The event is posted only when there is a section,
        // and the result is always code 3 with an empty intent.
        Intent finishIntent = new Intent();
        long activeTime = this.activeTime;
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - this.resumeTime;
        }
        if (section != null) {
            SectionEventBus.bus.post(new SectionViewEvent(section.getSectionId(), activeTime));
        }
        setResult(3, finishIntent);
        super.finish();
    }
}
