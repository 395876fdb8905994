package flipboard.gui

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import kotlin.properties.ReadOnlyProperty

/** A child view of this view, looked up by id on first use. */
fun <T : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, T> = lazyView { findViewById(id) }

/** A view of this screen's content, looked up by id on first use (after setContentView). */
fun <T : View> Activity.bindView(@IdRes id: Int): ReadOnlyProperty<Activity, T> = lazyView { findViewById(id) }

private fun <T : View> lazyView(find: () -> T?): ReadOnlyProperty<Any?, T> {
    val view by lazy { find() ?: throw IllegalStateException("view not found") }
    return ReadOnlyProperty { _, _ -> view }
}
