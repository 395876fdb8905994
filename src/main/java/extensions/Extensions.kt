package extensions

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import util.CollectionUtil

/** A delegate that creates the real delegate on first use. */
fun <T> lazyDelegate(create: () -> ReadWriteProperty<Any?, T>): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private val delegate by lazy(create)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = delegate.setValue(thisRef, property, value)
    }

/** Null for a null or empty string. */
fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this

fun <T> List<T>.nullIfEmpty(): List<T>? = ifEmpty { null }

/** Null for a null, empty or blank string. */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

/** The value under [key], as the type the caller expects. */
@Suppress("UNCHECKED_CAST")
fun <T> Map<String, *>.getTyped(key: String): T = get(key) as T

/** Subscribes on the IO scheduler (the extension form of [CollectionUtil.subscribeOnIo]). */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = CollectionUtil.subscribeOnIo(this)

/** Observes on the main thread (the extension form of [CollectionUtil.observeOnMain]). */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = CollectionUtil.observeOnMain(this)

/** Subscribes on the main thread, for work that builds views. */
fun <T : Any> Observable<T>.onMainThread(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())

/** Null for an empty collection. */
fun <T : Collection<*>> T.takeIfNotEmpty(): T? = takeIf { it.isNotEmpty() }

/** Without a trailing note in parentheses: "1234 (test order)" gives "1234". */
fun String.dropParenthesizedSuffix(): String = replace(Regex("\\s*\\([^)]*\\)$"), "")
