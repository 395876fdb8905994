package flipboard.service

/** The user's video playback choices, kept in the app's settings. */
object VideoPlaybackSettings {
    /** Whether videos may play by themselves; no settings row changes it in this build. */
    @JvmStatic
    fun isAutoplayEnabled(): Boolean = flipboardSettings.getBoolean("video_autoplay", true)
}
