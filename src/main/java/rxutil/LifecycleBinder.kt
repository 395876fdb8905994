package rxutil

import android.view.View

/**
 * Both lifecycle binders pair the given event stream with its DESTROY value.
 */
object LifecycleBinder {

    @JvmStatic
    fun <T> bindView2(view: View): vi.a_2<T> {
        return wi.c_2.a(view)
    }

    @JvmStatic
    fun <T> bindActivityLifecycle(activity: ActivityLifecycleProvider): vi.a_2<T> {
        return vi.c_2.b(
            activity.lifecycleEvents(),
            wi.a_2.DESTROY
        )
    }

    @JvmStatic
    fun <T> bindFragmentLifecycle(fragment: FragmentLifecycleProvider): vi.a_2<T> {
        return vi.c_2.b(
            fragment.lifecycleEvents(),
            wi.b_2.DESTROY
        )
    }
}
