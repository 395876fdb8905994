package util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.Surface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.util.DisplayMetrics
import android.webkit.WebSettings
import config.DebugFlags

/** Screen and device helpers; the application keeps [enabled] and [displayMetrics] up to date. */
object ScreenUtil {
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    var displayMetrics: DisplayMetrics? = null

    /** Whether debug output is printed; follows [DebugFlags.isDebug]. */
    val DEBUG: Boolean
        get() = DebugFlags.isDebug

    /** The device's web user agent, or null with the error when the WebView cannot give it. */
    @JvmStatic
    fun getUserAgentPair(context: Context): Pair<String?, Throwable?> = try {
        WebSettings.getDefaultUserAgent(context) to null
    } catch (e: RuntimeException) {
        null to e
    }

    /** The screen's width in pixels, as the application last saw it; 0 before the application starts. */
    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics?.widthPixels ?: 0

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics?.heightPixels ?: 0

    /** The most height an ad in the feed of [activity] may take: that of the screen's content. */
    @JvmStatic
    fun maxAdHeight(activity: Activity): Int = activity.window.decorView.height.takeIf { it > 0 } ?: getScreenHeight()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).toInt()

    /** The screen's orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, from its rotation and shape. */
    @JvmStatic
    fun getScreenOrientation(activity: Activity): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val metrics = activity.resources.displayMetrics
        val naturalPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) == (metrics.heightPixels > metrics.widthPixels)
        return when (rotation) {
            Surface.ROTATION_0 -> if (naturalPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Surface.ROTATION_90 -> if (naturalPortrait) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            Surface.ROTATION_180 -> if (naturalPortrait) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> if (naturalPortrait) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** The orientation usage events report: "landscape" or "portrait". */
    @JvmStatic
    fun getOrientation(context: Context): String =
        if (context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    /** Hides the status and navigation bars until the user swipes them back. */
    @JvmStatic
    fun hideSystemUi(activity: Activity) {
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @JvmStatic
    fun showSystemUi(activity: Activity) {
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /** Hides the soft keyboard from the screen's focused view. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        activity.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Hides the soft keyboard from [view]. */
    @JvmStatic
    fun hideKeyboard(view: android.view.View) {
        view.context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** A short shake from side to side: the view's input is refused. */
    @JvmStatic
    fun shake(view: android.view.View): android.animation.Animator =
        android.animation.ObjectAnimator.ofFloat(view, android.view.View.TRANSLATION_X, 0f, 20f, -20f, 10f, -10f, 0f).setDuration(300)

    /** Shows the soft keyboard for [view], with InputMethodManager's [flags]. */
    @JvmStatic
    fun showKeyboard(activity: Activity, view: View, flags: Int) {
        view.requestFocus()
        activity.getSystemService(InputMethodManager::class.java).showSoftInput(view, flags)
    }
}
