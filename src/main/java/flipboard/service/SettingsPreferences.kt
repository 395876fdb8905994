/*
 * Exposes three SharedPreferences files, each opened through PrefsUtil on first access with the
 * FlipboardManager context, which must therefore be ready beforehand.
 */
package flipboard.service

import android.content.SharedPreferences
import storage.PrefsUtil

val flipboardSettings: SharedPreferences by lazy {
    PrefsUtil.get(FlipboardManager.instance.context, PrefsUtil.Name.flipboard_settings)
}

val userSettings: SharedPreferences by lazy {
    PrefsUtil.get(FlipboardManager.instance.context, PrefsUtil.Name.user_settings)
}

val noBackupSettings: SharedPreferences by lazy {
    PrefsUtil.get(FlipboardManager.instance.context, PrefsUtil.Name.flipboard_settings_no_backup)
}
