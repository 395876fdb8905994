/*
 * A property delegate that computes its value on the first read from the owner and property, keeps
 * it, and lets a write replace it.
 */
package flipboard.gui

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class LazyDelegate<in T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadWriteProperty<T, V> {
    private object Uninitialized

    /**
     * A private sentinel rather than null marks the unset state, so a null result is cached too.
     */
    private var value: Any? = Uninitialized

    override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == Uninitialized) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    /** A value set takes the place of the initializer's. */
    override operator fun setValue(thisRef: T, property: KProperty<*>, value: V) {
        this.value = value
    }
}
