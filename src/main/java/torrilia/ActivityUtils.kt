/*
 * Walks a view's context wrappers down to the FlipboardActivity that hosts the view.
 */
package torrilia

import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity

object ActivityUtils {
    /** The screen [view] is shown in. */
    @JvmStatic
    fun activityOf(view: View): FlipboardActivity {
        var context = view.context
        // A context that is neither a FlipboardActivity nor a ContextWrapper throws
        // ClassCastException.
        while (context !is FlipboardActivity) context = (context as ContextWrapper).baseContext
        return context
    }
}
