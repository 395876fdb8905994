/*
 * Robolectric tests of the dialog, toast and navigation helpers around FlipboardActivity. Each
 * test instance builds its own activity and brings it to the resumed state in its fields. idle()
 * drains the main looper so that fragment transactions and posted work finish before lookups by
 * tag or toast checks. The tests cover the progress dialog builder, the loading and error dialog
 * fragments shown through DialogHelper, the failure toast, back-press listeners, and a result
 * callback that survives recreation of the activity.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.service.DialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenKitTest {
    class Screen : FlipboardActivity()

    /**
     * JUnit creates a new instance per test method, so no activity is shared between tests.
     */
    private val controller = Robolectric.buildActivity(Screen::class.java).setup()
    private val activity = controller.get()

    /**
     * Dialog fragment commits and toasts are posted, so fragment lookups and toast checks must
     * come after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The nullable cast yields null when no fragment has the tag, which the dismissal checks rely
     * on.
     */
    private fun dialogFragment(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun progressDialogShowsItsMessageAndIsDismissed() {
        val dialog = activity.progressDialogBuilder().setMessage(R.string.loading).setCancelable(false).show()
        assertTrue(dialog.isShowing)
        assertEquals("Loading…", dialog.findViewById<TextView>(R.id.dialog_progress_message)!!.text.toString())
        activity.dismissProgressDialog()
        assertFalse(dialog.isShowing)
        // one the screen leaves showing goes away with it
        val left = activity.progressDialogBuilder().setMessage(R.string.loading).show()
        /**
         * Destroying the activity takes down a progress dialog it left showing.
         */
        controller.pause().stop().destroy()
        assertFalse(left.isShowing)
    }

    @Test
    fun loadingFragmentIsShownOnceAndDismissedByTag() {
        DialogHelper.showLoadingDialog(activity)
        idle()
        // A second call while the first is still showing must not add another fragment; the size
        // check of 1 below proves this.
        DialogHelper.showLoadingDialog(activity)
        idle()
        val loading = dialogFragment("loading")!!
        assertTrue(loading.dialog!!.isShowing)
        assertFalse(loading.isCancelable)
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        DialogHelper.dismissDialogSafely(activity, "loading")
        idle()
        assertNull(dialogFragment("loading"))
    }

    @Test
    fun errorAlertFinishesTheScreenWhenAcknowledged() {
        // With the last argument true, acknowledging the alert is expected to finish the activity
        // as well as close it.
        DialogHelper.showErrorDialog(activity, "Oops", "It failed", true)
        idle()
        val alert = dialogFragment("error")!!.dialog as AlertDialog
        assertEquals("It failed", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(dialogFragment("error"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun feedbackToastShowsTheFailureMessage() {
        FeedbackToast.showFailureToast(activity, "No network")
        idle()
        // Robolectric's ShadowToast records shown toasts; this returns the most recent one.
        val toast = ShadowToast.getLatestToast()
        assertEquals("No network", toast.view!!.findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun backPressGoesToTheLastListenerAndResultsToTheirListener() {
        val presses = mutableListOf<String>()
        val first = FlipboardActivity.OnBackPressedListener { presses += "first"; true }
        activity.addOnBackPressedListener(first)
        activity.addOnBackPressedListener { presses += "second"; false }
        // Listeners are asked newest first. "second" returns false, so the press passes to
        // "first", which returns true and stops it. After "first" is removed, nothing consumes the
        // next press and the default back handling finishes the activity.
        activity.onBackPressed()
        activity.removeOnBackPressedListener(first)
        activity.onBackPressed()
        assertEquals(listOf("second", "first", "second"), presses)
        assertTrue(activity.isFinishing)

        // the listener outlives a recreation of the screen that launched
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        var result: Int? = null
        // Summing request code and result code lets one assertion check both: 7 + RESULT_OK (-1) =
        // 6.
        controller.get().launchActivityForResult(Intent(activity, Screen::class.java), 7) { code, resultCode, _ -> result = code + resultCode }
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertTrue(started.intent.getBooleanExtra("launched_by_flipboard_activity", false))
        // recreate replaces the activity instance, so delivering the result to controller.get()
        // afterwards shows the callback is not tied to the instance that launched.
        controller.recreate()
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(7 + Activity.RESULT_OK, result)
    }
}
