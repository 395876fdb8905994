package display

import android.util.DisplayMetrics

/** Display state that the application keeps up to date. */
object ScreenUtil {
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    var displayMetrics: DisplayMetrics? = null
}
