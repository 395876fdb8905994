/*
 * Shows the data usage settings screen defined in settings_data_usage.
 */
package il

import flipboard.core.R

class DataUsageSettingsFragment : SettingsFragment(R.xml.settings_data_usage)
