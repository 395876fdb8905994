package util

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object CollectionUtil {
    /** Keeps [view] (a screen's content) clear of the status and navigation bars. */
    @JvmStatic
    fun fitToView(activity: android.app.Activity, view: android.view.View) {
        view.fitsSystemWindows = true
        androidx.core.view.ViewCompat.requestApplyInsets(view)
    }

    /** A new empty file with this [extension] in the app's cache, for an upload; null when it cannot be made. */
    @JvmStatic
    fun createTempFile(context: Context, extension: String): java.io.File? =
        runCatching { java.io.File.createTempFile("upload_", ".$extension", context.cacheDir) }.getOrNull()

    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> subscribeOnBackground(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.computation())

    @JvmStatic
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** [value] kept within [min] and [max]. */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    @JvmStatic
    fun isNotNullOrEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()

    /** Where [value] lies from [start] (0) to [end] (1). */
    @JvmStatic
    fun fraction(value: Float, start: Float, end: Float): Float = (value - start) / (end - start)

    /** The colour that the theme of [context] gives the attribute [attr]. */
    @JvmStatic
    fun resolveThemeColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    /** The colour of the resource [colorRes] in [context]'s theme. */
    @JvmStatic
    fun resolveColor(context: Context, colorRes: Int): Int = context.getColor(colorRes)

    /** A filter that paints a drawable in [color]. */
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
