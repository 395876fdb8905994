/*
 * Builds RxLifecycle transformers that end a stream when a view detaches or when an activity or
 * fragment reaches its destroy event. The provider overloads read lifecycleEvents() and stop at
 * DESTROY. The FlipboardActivity overload instead asks the activity's lifecycleBinder to stop at
 * ON_DESTROY.
 */
package rxutil

import android.view.View
import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.RxLifecycle
import com.trello.rxlifecycle4.android.ActivityEvent
import com.trello.rxlifecycle4.android.FragmentEvent
import com.trello.rxlifecycle4.android.RxLifecycleAndroid

object LifecycleBinder {

    @JvmStatic
    fun <T> bindView(view: View): LifecycleTransformer<T> {
        return RxLifecycleAndroid.bindView(view)
    }

    @JvmStatic
    fun <T> bindActivityLifecycle(activity: ActivityLifecycleProvider): LifecycleTransformer<T> {
        // The stream ends only at DESTROY, so earlier events such as PAUSE or STOP leave the
        // subscription running.
        return RxLifecycle.bindUntilEvent(
            activity.lifecycleEvents(),
            ActivityEvent.DESTROY
        )
    }

    /** A screen of the app: the stream ends when it is destroyed. */
    @JvmStatic
    fun <T> bindActivityLifecycle(activity: flipboard.activities.FlipboardActivity): LifecycleTransformer<T> =
        activity.lifecycleBinder.bindUntilEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)

    @JvmStatic
    fun <T> bindFragmentLifecycle(fragment: FragmentLifecycleProvider): LifecycleTransformer<T> {
        // As with activities, only the fragment's DESTROY event ends the stream; earlier events
        // such as DESTROY_VIEW do not.
        return RxLifecycle.bindUntilEvent(
            fragment.lifecycleEvents(),
            FragmentEvent.DESTROY
        )
    }
}
