/*
 * Opens one of three named SharedPreferences files in private mode; each enum constant's name is
 * its file name.
 */
package storage

import android.content.Context
import android.content.SharedPreferences

/** Opens the app's named preference files. */
object PrefsUtil {
    enum class Name { flipboard_settings, user_settings, flipboard_settings_no_backup }

    @JvmStatic
    fun get(context: Context, name: Name): SharedPreferences = context.getSharedPreferences(name.name, Context.MODE_PRIVATE)
}
