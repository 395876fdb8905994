package consentview

import android.content.Context
import android.view.View
import dialog.PrivacyDialogFragment

/**
 * Shows the consent library's message or privacy manager view. The view does not survive the
 * screen's recreation, so a fragment restored without it closes; the app asks the library again.
 */
class ConsentViewDialogFragment(private val consentView: View? = null) : PrivacyDialogFragment() {
    override fun newBuilder(context: Context) = super.newBuilder(context).setView(consentView)

    override fun onStart() {
        super.onStart()
        if (consentView == null) dismiss()
    }
}
