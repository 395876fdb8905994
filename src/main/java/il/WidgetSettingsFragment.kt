/*
 * Shows the preferences of the settings_widget XML, kept in the app's flipboard_settings.
 */
package il

import flipboard.core.R

class WidgetSettingsFragment : SettingsFragment(R.xml.settings_widget)
