/*
 * Extension functions that tie an Observable to a view's or a screen's lifecycle by composing it
 * with the transformer LifecycleBinder supplies.
 */
package rxutil

import android.view.View
import io.reactivex.rxjava3.core.Observable

fun <T : Any> Observable<T>.bindViewCompose(view: View): Observable<T> {
    return this.compose(LifecycleBinder.bindView<T>(view))
}

fun <T : Any> Observable<T>.bindActivityCompose(activity: ActivityLifecycleProvider): Observable<T> {
    return this.compose(LifecycleBinder.bindActivityLifecycle<T>(activity))
}

/**
 * A null activity returns the same stream with no binding applied.
 */
fun <T : Any> Observable<T>.bindActivityIfNotNull(activity: ActivityLifecycleProvider?): Observable<T> {
    // A non-null activity picks the ActivityLifecycleProvider overload by its static type.
    return activity?.let { bindActivityCompose(it) } ?: this
}

/**
 * A call with a FlipboardActivity resolves to this overload instead.
 */
fun <T : Any> Observable<T>.bindActivityCompose(activity: flipboard.activities.FlipboardActivity): Observable<T> =
    this.compose(LifecycleBinder.bindActivityLifecycle<T>(activity))
