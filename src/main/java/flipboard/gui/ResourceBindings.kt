package flipboard.gui

import android.app.Activity
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import kotlin.properties.ReadOnlyProperty

/** A child view of this view, looked up by id on first use. */
fun <T : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, T> = lazyView { findViewById(id) }

/** A view of this screen's content, looked up by id on first use (after setContentView). */
fun <T : View> Activity.bindView(@IdRes id: Int): ReadOnlyProperty<Activity, T> = lazyView { findViewById(id) }

/** A colour, string or integer resource of this screen, read on first use. */
fun Activity.bindColor(@ColorRes id: Int): ReadOnlyProperty<Activity, Int> = lazyValue { getColor(id) }

fun Activity.bindString(@StringRes id: Int): ReadOnlyProperty<Activity, String> = lazyValue { getString(id) }

fun Activity.bindInteger(@IntegerRes id: Int): ReadOnlyProperty<Activity, Int> = lazyValue { resources.getInteger(id) }

private fun <T : View> lazyView(find: () -> T?): ReadOnlyProperty<Any?, T> =
    lazyValue { find() ?: throw IllegalStateException("view not found") }

private fun <T> lazyValue(read: () -> T): ReadOnlyProperty<Any?, T> {
    val value by lazy(read)
    return ReadOnlyProperty { _, _ -> value }
}
