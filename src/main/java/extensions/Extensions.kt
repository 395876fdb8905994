package extensions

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

/** Null for a null, empty or blank string. */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

/** The value under [key], as the type the caller expects. */
@Suppress("UNCHECKED_CAST")
fun <T> Map<String, *>.getTyped(key: String): T = get(key) as T

/** Subscribes on the IO scheduler (the extension form of [CollectionUtil.subscribeOnIo]). */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = CollectionUtil.subscribeOnIo(this)
