/*
 * Runs the consent flow with the default locale set to Germany before each test. The first test
 * walks a phone through the first-start message, accepting all, then reopens the privacy manager
 * to reject all, then saves a custom choice. Each time it checks which purposes the GDPR string
 * holds. The second test shows that with sw600dp the message is a dialog fragment tagged consent.
 * A choice persists, so a later tryRetrieveConsentStatus returns false until clearAllConsentData
 * runs.
 */
package flipboard.consent

import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.cmplibrary.R
import consentview.ConsentViewDialogFragment
import flapserver.FlapServerRule
import flipboard.activities.FlipboardActivity
import flipboard.gui.SwipeDismissBottomSheetDialog
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentHelperTest {
    @get:Rule
    val flap = FlapServerRule()

    class Screen : FlipboardActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(TextView(this))
        }
    }

    @Before
    fun inGermany() {
        // Locale.setDefault changes the whole JVM, so it is set again before every test.
        Locale.setDefault(Locale.GERMANY)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The purposes that the GDPR consent string says were accepted. */
    private fun gdprPurposes(): List<Int> {
        // Byte 1 of the decoded string holds purposes 1 to 8, purpose 1 in the highest bit: 0xF0
        // gives [1, 2, 3, 4] and 0x50 gives [2, 4].
        val bits = Base64.decode(ConsentHelper.getGdprConsentString(), Base64.URL_SAFE)[1].toInt()
        return (1..8).filter { bits and (1 shl (8 - it)) != 0 }
    }

    /**
     * Only direct children, filtered by type, in layout order; the custom choice relies on that
     * order to pick the second and fourth boxes.
     */
    private inline fun <reified T : View> ViewGroup.all() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<T>()

    /**
     * Returns the message layout inside the latest bottom sheet dialog, failing if that dialog is
     * not showing.
     */
    private fun sheet(): View {
        val dialog = ShadowDialog.getLatestDialog() as SwipeDismissBottomSheetDialog
        assertTrue(dialog.isShowing)
        return dialog.findViewById<View>(R.id.native_message_v6)!!
    }

    @Test
    fun firstStartAsksForConsentWhereTheRegionNeedsItAndTheStringsFollowTheChoices() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        assertNull(ConsentHelper.getGdprConsentString())

        // True means a message is shown; the sheet is looked up after the looper runs.
        assertTrue(ConsentHelper.tryRetrieveConsentStatus(screen))
        idle()
        sheet().findViewById<Button>(R.id.accept_all_btn).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(1, 2, 3, 4), gdprPurposes())
        assertNull(ConsentHelper.getCcpaConsentString())
        // the choice is kept: the next start does not ask again
        assertFalse(ConsentHelper.tryRetrieveConsentStatus(screen))

        ConsentHelper.showPrivacyManager(screen)
        idle()
        sheet().findViewById<Button>(R.id.reject_all_btn).performClick()
        idle()
        assertEquals(emptyList<Int>(), gdprPurposes())

        ConsentHelper.showPrivacyManager(screen)
        idle()
        val card = sheet().findViewById<View>(R.id.title_tv).parent as ViewGroup
        // Checking the boxes at indexes 1 and 3 is expected to give purposes 2 and 4.
        card.all<CheckBox>().let { it[1].isChecked = true; it[3].isChecked = true }
        card.all<Button>().first { it.text == "Save" }.performClick()
        idle()
        assertEquals(listOf(2, 4), gdprPurposes())

        // outside the regions that need consent nothing is asked
        ConsentHelper.clearAllConsentData(ApplicationProvider.getApplicationContext())
        Locale.setDefault(Locale.JAPAN)
        assertFalse(ConsentHelper.tryRetrieveConsentStatus(screen))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletTheMessageIsADialog() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        assertTrue(ConsentHelper.tryRetrieveConsentStatus(screen))
        idle()
        // On a tablet the message comes as a fragment tagged consent instead of a bottom sheet,
        // and rejecting removes that fragment.
        val fragment = screen.supportFragmentManager.findFragmentByTag("consent") as ConsentViewDialogFragment
        fragment.requireDialog().findViewById<Button>(R.id.reject_all_btn).performClick()
        idle()
        assertNull(screen.supportFragmentManager.findFragmentByTag("consent"))
        assertEquals(emptyList<Int>(), gdprPurposes())
    }
}
