/*
 * Opens settings the way the system does, through ACTION_APPLICATION_PREFERENCES. It checks that
 * choices made there are stored where the rest of the app reads them: the locale override, the
 * content guide edition, density overrides and the dream fetch policy. It also checks which
 * account rows a signed-out or signed-in user sees. Choices in list dialogs are made by position
 * in the latest AlertDialog, so the comments on those calls give the order of entries the
 * positions rely on. The main looper is idled after clicks, so dialogs, fragment changes and
 * preference writes have run before the asserts.
 */
package flipboard.preference

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import app.di.LocaleManager
import app.drawer.SocialNetworksFragment
import flapserver.FlapServerRule
import flipboard.activities.FlipboardDreamSettings
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.service.FilterConverter
import flipboard.service.FlipboardManager
import flipboard.service.flipboardSettings
import il.ContentGuideSettingsFragment
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.idleUntilValue
import testing.logInSeedReader

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun chooseInLatestDialog(position: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The item is clicked with no view, and its position doubles as its id. Idling afterwards
        // lets the dialog's handler store the choice.
        dialog.listView.performItemClick(null, position, position.toLong())
        idle()
    }

    /** The settings as the Android host opens them: the app's activity for its preferences intent. */
    private fun openFromTheHost(): FLPreferenceActivity {
        // setPackage limits resolution to this app's own handler; the !! below fails if no
        // activity declares the action.
        val intent = Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.packageName)
        val found = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // Setting the resolved class name pins the component, so the activity built is the one the
        // system would open.
        return Robolectric.buildActivity(FLPreferenceActivity::class.java, intent.setClassName(found.packageName, found.name)).setup().get()
    }

    /**
     * The cast assumes the top-level preference fragment is the one showing in the container.
     */
    private fun mainOf(activity: FLPreferenceActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    @Test
    fun mainSettingsOpenFromTheHostsIntentAndKeepTheLocaleOverrideAndEdition() {
        val activity = openFromTheHost()
        assertEquals("Settings", activity.flToolbar.title)
        val main = mainOf(activity)

        // the locale picker keeps the override where the start reads it
        main.findPreference<Preference>("locale_override")!!.performClick()
        idle()
        chooseInLatestDialog(6) // (system), en_US_beta, en_US, en_CA, en_UK, en_AU, fr_FR
        assertEquals("fr_FR", flipboardSettings.getString("locale_override", null))
        assertEquals("fr_FR", main.findPreference<Preference>("locale_override")!!.summary)
        // Applies the saved override the way app start does and returns a context whose first
        // locale comes from it.
        val restarted = LocaleManager.applySavedLocale(app, flipboardSettings)
        assertEquals(Locale.FRANCE, restarted.resources.configuration.locales[0])

        // the editions of contentGuide.json, one of which becomes the content guide's
        main.findPreference<Preference>("content_guide")!!.performClick()
        idle()
        assertEquals("Regional editions", activity.flToolbar.title)
        val guide = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ContentGuideSettingsFragment
        // The editions arrive asynchronously, so this waits until the first category holds all
        // four.
        val editions = idleUntilValue { (guide.preferenceScreen.getPreference(0) as FLPreferenceCategory).takeIf { it.preferenceCount == 4 } }
        val france = editions.getPreference(2) as RadioButtonPreference
        val uk = editions.getPreference(1) as RadioButtonPreference
        // with no edition chosen, the guide follows the app's locale
        assertEquals("France", france.title)
        // France is checked because the override chosen above is fr_FR.
        assertTrue(france.isChecked)
        uk.performClick()
        assertEquals("en_UK", FilterConverter.getContentGuideLocale())
        assertTrue(uk.isChecked)
        // Choosing one edition unchecks the others.
        assertEquals(false, france.isChecked)
        // the chosen edition stays chosen
        uk.performClick()
        // Clicking the chosen edition again does not uncheck it.
        assertTrue(uk.isChecked)

        // Going up pops the editions screen back to the main settings.
        activity.onSupportNavigateUp()
        idle()
        assertEquals("Settings", activity.flToolbar.title)

        // the partner ads row opens its own screen
        main.findPreference<Preference>("partner_ads")!!.performClick()
        // Partner ads starts a separate activity instead of swapping the fragment.
        val partnerAds = shadowOf(activity).nextStartedActivity
        assertEquals(PartnerAdsPreferenceActivity::class.java.name, partnerAds.component!!.className)
        assertEquals("Settings", Robolectric.buildActivity(PartnerAdsPreferenceActivity::class.java, partnerAds).setup().get().flToolbar.title)
    }

    @Test
    fun theAccountsListIsOfferedToAllAndTheAccountPagesToASignedInUser() {
        val pages = listOf("edit_profile", "change_email", "update_password")
        val signedOut = mainOf(openFromTheHost())
        // Signed out, only the accounts row is visible; the three account pages are hidden.
        assertEquals(listOf(true, false, false, false), (listOf("accounts") + pages).map { signedOut.findPreference<Preference>(it)!!.isVisible })

        logInSeedReader()
        // A fresh activity is opened after logging in, so row visibility is worked out again for
        // the signed-in user.
        val activity = openFromTheHost()
        val main = mainOf(activity)
        // Requires the row to be visible, clicks it and returns the intent it started.
        fun open(key: String): Intent {
            assertTrue(main.findPreference<Preference>(key)!!.isVisible)
            main.findPreference<Preference>(key)!!.performClick()
            return shadowOf(activity).nextStartedActivity
        }
        val accounts = Robolectric.buildActivity(GenericFragmentActivity::class.java, open("accounts")).setup().get()
        assertTrue(accounts.supportFragmentManager.findFragmentByTag("generic_fragment_type") is SocialNetworksFragment)
        val profile = Robolectric.buildActivity(UpdateAccountActivity::class.java, open("edit_profile")).setup().get()
        // The profile page starts with the seed reader's username filled in.
        assertEquals("reader", profile.findViewById<TextView>(R.id.update_account_username_edit_text).text.toString())
        // Both rows open GenericActivity, told apart only by the toolbar title.
        assertEquals(listOf("Change email", "Update password"), listOf("change_email", "update_password").map {
            Robolectric.buildActivity(GenericActivity::class.java, open(it)).setup().get().flToolbar.title.toString()
        })
    }

    @Test
    fun densityChosenHereIsTheOneSectionsShowWith() {
        val user = FlipboardManager.instance.user
        // Gets the Cover Stories section that the per-section row applies to.
        val section = user.getSectionById("auth/flipboard/coverstories", null, "Cover Stories", null, null, false)
        val density = Robolectric.buildActivity(SettingsDensityActivity::class.java).setup().get()
        val list = density.findViewById<ListView>(R.id.settings_listview)
        assertEquals(3, list.adapter.count) // header, everywhere, this section

        // Position 1 is the everywhere row, which sets the user-wide override.
        list.performItemClick(null, 1, 1)
        idle()
        chooseInLatestDialog(1) // automatic, more, fewer
        assertEquals("highDensity", user.getProminenceOverrideType())
        // The section has no override of its own yet, so it reports the user's.
        assertEquals("highDensity", section.getProminenceOverrideType())
        // Asking the adapter for the row's view again shows the footer rebuilt with the new
        // choice.
        val footer = list.adapter.getView(1, null, list).findViewById<TextView>(R.id.settings_click_row_footer)
        assertEquals("More stories per page", footer.text.toString())

        list.performItemClick(null, 2, 2)
        idle()
        chooseInLatestDialog(3) // same as everywhere, automatic, more, fewer
        // The section row gives fewer only to the section and leaves the user's choice at more.
        assertEquals("lowDensity", section.getProminenceOverrideType())
        assertEquals("highDensity", user.getProminenceOverrideType())
        // No display options dialog fragment is left open after the choice.
        assertEquals(null, density.supportFragmentManager.findFragmentByTag("display_options") as DialogFragment?)
    }

    @Test
    fun dreamFetchPolicyIsKeptWhereItIsRead() {
        // Before any choice the policy is WIFI_ONLY.
        assertEquals(FlipboardDreamSettings.FetchPolicy.WIFI_ONLY, FlipboardDreamSettings.getFetchPolicy())
        val dream = Robolectric.buildActivity(FlipboardDreamSettings::class.java).setup().get()
        val list = dream.findViewById<ListView>(R.id.settings_listview)
        list.performItemClick(null, 1, 1)
        idle()
        // Position 1 in this dialog gives ALWAYS, as the next assertion shows.
        chooseInLatestDialog(1)
        assertEquals(FlipboardDreamSettings.FetchPolicy.ALWAYS, FlipboardDreamSettings.getFetchPolicy())
        val footer = list.adapter.getView(1, null, list).findViewById<TextView>(R.id.settings_click_row_footer)
        assertEquals("Always", footer.text.toString())
    }
}
