/*
 * Shows the preferences of the settings_partner_ads XML, kept in the app's flipboard_settings.
 */
package il

import flipboard.core.R

class PartnerAdsSettingsFragment : SettingsFragment(R.xml.settings_partner_ads)
