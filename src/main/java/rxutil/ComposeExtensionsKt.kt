package rxutil

import android.view.View

fun <T> jm.l_2<T>.bindViewCompose(view: View): jm.l_2<T> {
    return this.i(LifecycleBinder.bindView2(view))
}

fun <T> jm.l_2<T>.bindActivityCompose(activity: ActivityLifecycleProvider): jm.l_2<T> {
    return this.i(LifecycleBinder.bindActivityLifecycle(activity))
}

/**
 * A null activity returns the same stream with no binding applied.
 */
fun <T> jm.l_2<T>.bindActivityIfNotNull(activity: ActivityLifecycleProvider?): jm.l_2<T> {
    return activity?.let { bindActivityCompose(it) } ?: this
}
