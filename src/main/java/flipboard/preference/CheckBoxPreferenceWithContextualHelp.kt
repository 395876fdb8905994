package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import flipboard.core.R
import torrilia.HelpNavigator

/**
 * Convenient wrapper class to add a contextual help button out-of-box. In
 * the inflated [PreferenceViewHolder] holder, this class will look for a child view
 * with ID `preference_contextual_help`, which can be a
 * [View] or any subclass thereof, such as [android.widget.ImageButton].
 */
class CheckBoxPreferenceWithContextualHelp(context: Context, faqId: String?) : CheckBoxPreference(context) {

    /** See [HelpNavigator] */
    private var helpFaqId: String? = faqId

    public override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val iconView = holder.findViewById(R.id.preference_contextual_help)
        if (iconView != null) {
            // A view without the help child binds normally; the listener is set again on every
            // bind, since androidx.preference may reuse holders for other rows.
            iconView.setOnClickListener(this@CheckBoxPreferenceWithContextualHelp::onHelpClicked)
        }
    }

    private fun onHelpClicked(clicked: View) {
        // Clicks from a non-Activity context are ignored, so no FAQ opens there.
        val activity = clicked.context as? Activity
        if (activity != null) {
            HelpNavigator.showFaq(activity, this.helpFaqId)
        }
    }
}
