/*
 * Adds a help icon to a plain preference. A click on the icon opens the FAQ entry whose id is
 * given to the constructor.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import flipboard.core.R
import torrilia.HelpNavigator

class PreferenceWithContextualHelp(context: Context, private val helpshiftFaqPublishId: String) : Preference(context) {

    init {
        // This widget layout supplies the view with id preference_contextual_help that
        // onBindViewHolder looks up.
        widgetLayoutResource = R.layout.preference_widget_contextual_help
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val iconView = holder.findViewById(R.id.preference_contextual_help)
        if (iconView != null) {
            iconView.setOnClickListener(this::onHelpClicked)
        }
    }

    private fun onHelpClicked(clicked: View) {
        // The click is ignored when the view's context is not an Activity.
        val activity = clicked.context as? Activity
        if (activity != null) {
            HelpNavigator.showFaq(activity, this.helpshiftFaqPublishId)
        }
    }
}
