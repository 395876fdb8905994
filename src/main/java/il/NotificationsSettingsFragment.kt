/*
 * Three settings screens, each given its own preference XML to show.
 */
package il

import flipboard.core.R

class NotificationsSettingsFragment : SettingsFragment(R.xml.settings_notifications)
