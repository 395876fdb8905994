// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: the player that YouTubePlayerSupportFragment hands to its caller.
package com.google.android.youtube.player;

/**
 * Declares only the player calls and callbacks used here; the YouTube Android Player API's
 * interface has more, such as play and cueVideo.
 */
public interface YouTubePlayer {
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface PlaybackEventListener {
        void onBuffering(boolean buffering);

        void onPaused();

        void onPlaying();

        void onSeekTo(int millis);

        void onStopped();
    }

    void addFullscreenControlFlag(int flag);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    boolean isPlaying();

    void pause();

    void release();
}
