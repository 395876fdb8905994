package preferences

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Property delegates backed by a preference file. */
object Preferences {
    /** A string preference under [key]; null when unset, and setting null removes it. */
    fun SharedPreferences.optionalStringPref(key: String): ReadWriteProperty<Any?, String?> =
        object : ReadWriteProperty<Any?, String?> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? = getString(key, null)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
                edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
            }
        }

    /** A string-set preference under [key]; null when unset, and setting null removes it. */
    fun SharedPreferences.optionalStringSetPref(key: String): ReadWriteProperty<Any?, Set<String>?> =
        object : ReadWriteProperty<Any?, Set<String>?> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): Set<String>? = getStringSet(key, null)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Set<String>?) {
                edit().apply { if (value == null) remove(key) else putStringSet(key, value) }.apply()
            }
        }
}
