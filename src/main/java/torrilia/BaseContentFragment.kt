package torrilia

import android.content.Context
import androidx.fragment.app.Fragment
import storage.PrefsUtil

/** Base of the content pages; its companion follows whether the app is in the foreground. */
open class BaseContentFragment : Fragment() {
    companion object {
        @JvmStatic
        var isAppVisible: Boolean = false
            private set

        @JvmStatic
        fun onAppVisible(context: Context) {
            isAppVisible = true
        }

        @JvmStatic
        fun onAppHidden(context: Context) {
            isAppVisible = false
        }

        /** Saves when the app was last hidden. */
        @JvmStatic
        fun persist(context: Context) {
            PrefsUtil.get(context, PrefsUtil.Name.flipboard_settings).edit()
                .putLong("app_hidden_time", System.currentTimeMillis()).apply()
        }
    }
}
