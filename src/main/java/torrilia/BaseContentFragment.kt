package torrilia

import android.app.Activity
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

        /**
         * Screens hand on the results they get, for in-app content that opened a screen for one;
         * no content does in this build (the in-app messages are not in it), so none is waiting.
         */
        @JvmStatic
        fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, source: String) {
        }
    }
}
