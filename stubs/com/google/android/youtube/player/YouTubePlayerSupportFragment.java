// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves. The fragment shows a plain panel with the id of the loaded video, and keeps what its caller
// asked (the key, the fullscreen flags, the video id, fullscreen and pause) for a reader to check.
// Initialization fails as the real service does when the YouTube app is not installed.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private String developerKey;
    private YouTubePlayer.OnInitializedListener initializedListener;
    private TextView panel;
    private Player player;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** Initializes once the fragment has started (at once when it has already). */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.initializedListener = listener;
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
            connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.BLACK);
        panel.setTextColor(Color.WHITE);
        return panel;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (initializedListener != null && player == null) {
            connect();
        }
    }

    private void connect() {
        boolean installed;
        try {
            requireContext().getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            installed = true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (developerKey == null || developerKey.trim().isEmpty()) {
            initializedListener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else if (!installed) {
            initializedListener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        } else {
            player = new Player();
            initializedListener.onInitializationSuccess(this, player, false);
        }
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    /** The player handed out, once initialization succeeded. */
    @Nullable
    public Player getPlayer() {
        return player;
    }

    public class Player implements YouTubePlayer {
        public final List<Integer> fullscreenFlags = new ArrayList<>();
        public String videoId;
        public boolean released;
        private boolean playing;
        private OnFullscreenListener fullscreenListener;
        private PlaybackEventListener playbackListener;

        @Override
        public void addFullscreenControlFlag(int flag) {
            fullscreenFlags.add(flag);
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        /** Shows the video's id and plays it. */
        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            panel.setText(videoId);
            playing = true;
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void pause() {
            playing = false;
            if (playbackListener != null) {
                playbackListener.onPaused();
            }
        }

        @Override
        public void release() {
            playing = false;
            released = true;
        }
    }
}
