/*
 * Lets the user choose which Flap base URL the app talks to, and keeps the choice and any added
 * custom URLs in preferences. getBaseUrl returns the stored override, or the production URL when
 * none is set. showBaseUrlDialog lists a follow-default entry, the saved custom URLs, the built-in
 * URLs and an add-custom entry. Choosing add-custom switches to showCustomUrlDialog, which reopens
 * the list when it closes. The callback fires only when the effective base URL actually changes.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import extensions.lazyDelegate
import flipboard.core.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import preferences.Preferences.optionalStringPref
import preferences.Preferences.optionalStringSetPref
import ui.setTitleText

object FlapOverrides {
    private const val httpsPrefixLength = 8

    private val defaultBaseUrls = linkedSetOf(
            "https://fbprod.flipboard.com", "https://gumby.flipboard.com", "https://staging.flipboard.com")

    private var baseUrlOverride: String? by lazyDelegate {
        flipboardSettings.optionalStringPref("pref_key_flap_base_url_override")
    }
    private var baseUrlCustomOverrides: Set<String>? by lazyDelegate {
        flipboardSettings.optionalStringSetPref("pref_key_flap_base_url_custom_overrides_set")
    }

    @JvmStatic
    fun getBaseUrl(): String = baseUrlOverride ?: "https://fbprod.flipboard.com"

    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // A linked set keeps insertion order and drops duplicates, so index 0 is always the
        // follow-default entry and the add-custom entry is always last.
        val baseUrlOverrides = linkedSetOf<String>().apply {
            add("(Follow app default):\nhttps://fbprod.flipboard.com")
            baseUrlCustomOverrides?.let { addAll(it) }
            addAll(defaultBaseUrls)
            add("(Add custom URL…)")
        }.toTypedArray()
        // If the stored override is not in the list, indexOf gives -1 and no entry starts checked.
        var selectedIndex = baseUrlOverride?.let { baseUrlOverrides.indexOf(it) } ?: 0

        MaterialAlertDialogBuilder(context).setTitleText("Override Flap base URL").apply {
            setSingleChoiceItems(baseUrlOverrides, selectedIndex) { dialog, which ->
                selectedIndex = which
                // The last entry opens the dialog for entering a custom URL
                if (selectedIndex == baseUrlOverrides.lastIndex) {
                    dialog.dismiss()
                    showCustomUrlDialog(context, onBaseUrlChanged)
                }
            }
            setPositiveButton(R.string.done_button) { _, _ ->
                val baseUrl = getBaseUrl()
                // Index 0 stores null, so getBaseUrl falls back to production; picking the staging
                // entry stores that URL string.
                baseUrlOverride = if (selectedIndex == 0) null else baseUrlOverrides.getOrNull(selectedIndex)
                if (baseUrl != getBaseUrl()) onBaseUrlChanged()
            }
            setNegativeButton(R.string.cancel_button, null)
            // Reset clears the saved custom URLs as well as the selected override.
            setNeutralButton("Reset") { _, _ ->
                baseUrlCustomOverrides = null
                val baseUrl = getBaseUrl()
                baseUrlOverride = null
                if (baseUrl != getBaseUrl()) onBaseUrlChanged()
            }
        }.show()
    }

    private fun showCustomUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val dialogView = View.inflate(context, R.layout.dialog_edit_text, null)
        val inputField = dialogView.findViewById<EditText>(R.id.dialog_edit_text_input)
        inputField.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        inputField.setText("https://.flipboard.com", TextView.BufferType.EDITABLE)
        // Put the cursor right after the scheme
        inputField.setSelection(httpsPrefixLength)

        MaterialAlertDialogBuilder(context).setTitleText("Enter custom Flap base URL")
                .setView(dialogView)
                .setPositiveButton(R.string.add_button) { _, _ ->
                    val baseUrl = inputField.text.toString().trim()
                    // Text that cannot be parsed as an HTTP URL only shows a toast, and nothing is
                    // saved.
                    if (baseUrl.toHttpUrlOrNull() == null) {
                        Toast.makeText(context, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
                    } else if (!defaultBaseUrls.contains(baseUrl)) {
                        // The set is copied and reassigned so the new value goes through the
                        // preference delegate; a URL that matches a built-in entry is not saved
                        // again.
                        baseUrlCustomOverrides = (baseUrlCustomOverrides?.toMutableSet() ?: linkedSetOf()).apply { add(baseUrl) }
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                // Go back to the list of base URLs once this dialog is closed
                .setOnDismissListener { showBaseUrlDialog(context, onBaseUrlChanged) }
                .create().apply {
                    // Show the soft keyboard as soon as the dialog opens.
                    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                }.show()
        inputField.requestFocus()
    }
}
