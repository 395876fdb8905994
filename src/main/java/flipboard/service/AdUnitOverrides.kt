/*
 * Keeps ad overrides (a GAM unit ID with a display name, a set of custom unit IDs, an FLCPM value
 * and a pre-roll unit ID) as nullable properties, each bound through lazyDelegate to its own key
 * in flipboardSettings. The three dialog methods share one pattern: inflate the same edit-text
 * layout, prefill the input, and on a button write the cleaned text back to a property before
 * running the caller's callback so it can refresh. getOverrideSummary only reads the name and unit
 * ID overrides to describe them.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R
import extensions.lazyDelegate
import extensions.nullIfEmpty
import extensions.takeIfNotEmpty
import preferences.Preferences.optionalStringPref
import preferences.Preferences.optionalStringSetPref
import ui.setTitleText

object AdUnitOverrides {

    var unitIdOverride: String? by lazyDelegate {
        flipboardSettings.optionalStringPref("pref_key_gam_unit_id_override")
    }

    var flcpmOverride: String? by lazyDelegate {
        flipboardSettings.optionalStringPref("pref_key_flcpm_override")
    }

    var unitIdCustomOverrides: Set<String>? by lazyDelegate {
        flipboardSettings.optionalStringSetPref("pref_key_gam_unit_id_custom_overrides_set")
    }

    var unitIdOverrideName: String? by lazyDelegate {
        flipboardSettings.optionalStringPref("pref_key_gam_unit_id_override_name")
    }

    var prerollUnitIdOverride: String? by lazyDelegate {
        flipboardSettings.optionalStringPref("pref_key_preroll_ad_unit_id_override")
    }

    /**
     * Joins whichever of name and ID are non-null, one per line: name "Test" with ID "/1/a" gives
     * "Test\n/1/a", and both null gives "(No override)".
     */
    fun getOverrideSummary() = listOfNotNull(unitIdOverrideName, unitIdOverride).takeIfNotEmpty()?.joinToString("\n") ?: "(No override)"

    fun showAddCustomUnitIdDialog(context: Context, onCustomUnitIdAdded: () -> Unit) {
        val adUnitIdOverrideView = View.inflate(context, R.layout.dialog_edit_text, null)

        val input = adUnitIdOverrideView.findViewById<EditText>(R.id.dialog_edit_text_input).also {
            // The field is prefilled with a prefix and the cursor is put at its end, so typing
            // appends the rest of the unit path.
            it.setText("/YOUR_NETWORK_CODE/", TextView.BufferType.EDITABLE)
            it.setSelection(it.text.length)
        }

        MaterialAlertDialogBuilder(context).setTitleText("Enter custom GAM unit ID")
            .setView(adUnitIdOverrideView)
            .setPositiveButton(R.string.add_button)
            { _, _ ->
                val trimmedUnitId = input.text.toString().trim().replace(" ", "")
                // The stored set is read-only, so it is copied into a mutable set, or a new empty
                // one when nothing is stored yet.
                val unitIdsSet = unitIdCustomOverrides?.toMutableSet() ?: mutableSetOf()
                // Input is trimmed and has every space removed, so " /1/ a " becomes "/1/a"; an ID
                // already in the set writes nothing and skips the callback.
                if (!unitIdsSet.contains(trimmedUnitId)) {
                    unitIdsSet.add(trimmedUnitId)
                    // Reassigning the whole property hands the new set to the delegate; changing
                    // the copy alone would not touch the property.
                    unitIdCustomOverrides = unitIdsSet
                    onCustomUnitIdAdded()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .create()
            .apply {
                // Asks for the soft keyboard to be shown when the dialog window appears.
                window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
            }
            .show()

        // Focus is requested after show() so the visible keyboard types into this field.
        input.requestFocus()
    }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val flcpmOverrideView = View.inflate(context, R.layout.dialog_edit_text, null)

        val input = flcpmOverrideView.findViewById<EditText>(R.id.dialog_edit_text_input).also {
            // Only the keyboard type becomes numeric; the value is still kept as entered text and
            // is never parsed as a number.
            it.setRawInputType(InputType.TYPE_CLASS_NUMBER)
            it.setText(flcpmOverride)
            // Selecting the current value lets new typing replace it.
            it.selectAll()
        }

        MaterialAlertDialogBuilder(context).setTitleText("Enter FLCPM override")
            .setView(flcpmOverrideView)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                val trimmedValue = input.text.toString().trim().nullIfEmpty()
                // Blank input becomes null, so confirming an empty field clears the override; an
                // unchanged value such as "5" to "5" skips the callback.
                if (flcpmOverride != trimmedValue) {
                    flcpmOverride = trimmedValue
                    onFlcpmOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                flcpmOverride = null
                // Remove clears the override and runs the callback even when it was already null.
                onFlcpmOverrideChanged()
            }
            .create()
            .apply {
                window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
            }
            .show()

        input.requestFocus()
    }

    fun showPrerollOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val prerollOverrideView = View.inflate(context, R.layout.dialog_edit_text, null)

        val input = prerollOverrideView.findViewById<EditText>(R.id.dialog_edit_text_input).also {
            it.setText(prerollUnitIdOverride)
            it.selectAll()
        }

        MaterialAlertDialogBuilder(context).setTitleText("Enter pre-roll ad override")
            .setView(prerollOverrideView)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                val trimmedValue = input.text.toString().trim().nullIfEmpty()
                // Same rule as the FLCPM dialog: blank input clears the override, and only a real
                // change runs the callback.
                if (prerollUnitIdOverride != trimmedValue) {
                    prerollUnitIdOverride = trimmedValue
                    onPrerollAdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                prerollUnitIdOverride = null
                onPrerollAdOverrideChanged()
            }
            .create()
            .apply {
                window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
            }
            .show()

        input.requestFocus()
    }
}
