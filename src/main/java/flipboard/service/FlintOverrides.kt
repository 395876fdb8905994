/*
 * Keeps debug overrides for the Flint ad server in preference-backed properties and shows dialogs
 * to edit them. The overrides are a base URL, a set of remembered custom base URLs, and ad and
 * order override strings. baseUrl resolves to the override, or to the default when there is none.
 * The base URL dialog lists a follow-default entry, the remembered custom URLs, the built-in URLs
 * and an add entry; the add entry opens a text dialog that reopens the list on any dismissal, so a
 * newly added URL can be picked. The ad and order dialogs call back when a confirmed value differs
 * and on Remove.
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
import extensions.dropParenthesizedSuffix
import extensions.lazyDelegate
import flipboard.core.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import preferences.Preferences.optionalStringPref
import preferences.Preferences.optionalStringSetPref
import ui.setTitleText

object FlintOverrides {
    private const val DEFAULT_BASE_URL = "https://ad.flipboard.com"
    /**
     * Insertion-ordered, so the dialog lists DEFAULT_BASE_URL first; a custom URL equal to either
     * built-in is not stored.
     */
    private val DEFAULT_BASE_URLS = linkedSetOf(
            DEFAULT_BASE_URL,
            "https://ad-beta.flipboard.com")

    // Overrides for the Flint ad server ("ad_override" and "order_override" parameters and the base URL),
    // stored in SharedPreferences. Also provides some helper dialogs for editing them.
    private const val baseUrlOverrideKey = "pref_key_flint_base_url_override"
    private const val baseUrlCustomOverridesKey = "pref_key_flint_base_url_custom_overrides_set"
    private const val adOverrideKey = "ad_override"
    private const val orderOverrideKey = "order_override"

    // null means the default base URL is used
    private var baseUrlOverride by lazyDelegate { flipboardSettings.optionalStringPref(baseUrlOverrideKey) }

    // set of custom override URLs the user set, to remember between launches
    private var baseUrlCustomOverrides by lazyDelegate { flipboardSettings.optionalStringSetPref(baseUrlCustomOverridesKey) }

    var adOverride by lazyDelegate { flipboardSettings.optionalStringPref(adOverrideKey) }
    var orderOverride by lazyDelegate { flipboardSettings.optionalStringPref(orderOverrideKey) }

    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: DEFAULT_BASE_URL

    /**
     * Always the built-in default, ignoring any override, unlike baseUrl.
     */
    @JvmStatic
    fun getDefaultAsRawBaseUrl(): String {
        return DEFAULT_BASE_URL
    }

    /**
     * Overrides the ad server API endpoint (using a selection dialog)
     * [onBaseUrlChanged] is called after the selection completes and changes
     */
    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // The labels go into a set in insertion order, so duplicates collapse. The first label
        // embeds the default URL in text and never equals a stored override, so index 0 means no
        // override. Example with one custom URL: the default label, the custom URL, the two
        // built-ins, then the add entry at index 4.
        val items = mutableSetOf<String>("(Follow app default):\n$DEFAULT_BASE_URL")
        baseUrlCustomOverrides?.let { items.addAll(it) }
        items.addAll(DEFAULT_BASE_URLS)
        items.add("(Add custom URL…)")
        val itemsArray = items.toTypedArray()

        // indexOf gives -1 if the stored override is not listed, which leaves no item checked.
        var selectedItemIdx = if (baseUrlOverride != null) {
            itemsArray.indexOf(baseUrlOverride)
        } else {
            0
        }
        MaterialAlertDialogBuilder(context)
                .setTitleText("Override Flint base URL")
                .setSingleChoiceItems(itemsArray, selectedItemIdx) { dialog, which -> // `which` is just the index clicked in the dialog
                    selectedItemIdx = which
                    // The last index is the add entry: the list closes without touching the
                    // override, and the custom dialog takes over.
                    if (selectedItemIdx == itemsArray.lastIndex) {
                        dialog.dismiss()
                        // for custom URL, show a nested dialog
                        showCustomBaseUrlDialog(context, onBaseUrlChanged)
                    }
                }
                .setPositiveButton(R.string.done_button) { _, _ ->
                    val originalUrl = baseUrl
                    // A -1 selection, where nothing was picked, goes through getOrNull and also
                    // clears the override.
                    baseUrlOverride = when (selectedItemIdx) {
                        0 -> {
                            // default base url selected, so set to null explicitly
                            null
                        }
                        else -> {
                            itemsArray.getOrNull(selectedItemIdx)
                        }
                    }

                    // Effective URLs are compared, so picking the listed default URL while no
                    // override is set changes the stored value but fires no callback.
                    if (originalUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                // "reset" means clear overrides (also removes any custom-enters stored)
                .setNeutralButton("Reset") { _, _ ->
                    val originalUrl = baseUrl
                    // Clears both the override and every remembered custom URL.
                    baseUrlCustomOverrides = null
                    baseUrlOverride = null

                    if (originalUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                }
                .show()
    }

    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, flipboard.core.R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        input.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        input.setText("https://" + ".flipboard.com", TextView.BufferType.EDITABLE)
        input.setSelection(8) // put cursor just after "https://"

        // The dismiss listener below runs after Add, Cancel or an outside tap, and each time
        // reopens the list with the updated custom set.
        MaterialAlertDialogBuilder(context)
                .setTitleText("Enter custom Flint base URL")
                .setView(view)
                .setPositiveButton(flipboard.core.R.string.add_button) { _, _ ->
                    val customBaseUrl = input.text.toString().trim()
                    // validate the URL before remembering it
                    if (customBaseUrl.toHttpUrlOrNull() != null) {
                        // toHttpUrlOrNull rejects text that OkHttp cannot parse as an http or
                        // https URL. A valid URL is only remembered, not selected; the user picks
                        // it from the reopened list.
                        if (!DEFAULT_BASE_URLS.contains(customBaseUrl)) {
                            baseUrlCustomOverrides = (baseUrlCustomOverrides?.toMutableSet() ?: mutableSetOf()).apply {
                                add(customBaseUrl)
                            }
                        }
                    } else {
                        Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton(flipboard.core.R.string.cancel_button, null)
                // go back to the parent dialog (by just re-presenting it)
                .setOnDismissListener { showBaseUrlDialog(context, onBaseUrlChanged) }
                .create().apply {
                    // Asks the window to show the soft keyboard when the dialog opens.
                    window?.setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE))
                }.show()

        input.requestFocus()
    }

    /**
     * Shows a dialog to edit the order override
     * [onOrderOverrideChanged] is called after the entry has been submitted
     */
    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val view = View.inflate(context, flipboard.core.R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        // Number-only keyboard, though the text is still stored as a string.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        input.setText(orderOverride)
        input.selectAll()

        MaterialAlertDialogBuilder(context)
                .setTitleText("Enter order override")
                .setView(view)
                .setPositiveButton(flipboard.core.R.string.confirm_button) { _, _ ->
                    val txt = input.text.toString().trim().dropParenthesizedSuffix()
                    // A blank entry stores an empty string rather than null; only Remove sets
                    // null.
                    if (orderOverride != txt) {
                        orderOverride = txt
                        onOrderOverrideChanged()
                    }
                }
                .setNegativeButton(flipboard.core.R.string.cancel_button, null)
                .setNeutralButton(flipboard.core.R.string.remove_button) { _, _ ->
                    orderOverride = null
                    // Fires even if the override was already null.
                    onOrderOverrideChanged()
                }
                .create().apply {
                    window?.setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE))
                }.show()

        input.requestFocus()
    }

    /**
     * Shows a dialog to edit the ad override
     * [onAdOverrideChanged] is called after the entry has been submitted
     */
    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, flipboard.core.R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        // No input type is set, so any text can be entered.
        input.setText(adOverride)
        input.selectAll()

        MaterialAlertDialogBuilder(context)
                .setTitleText("Enter ad override")
                .setView(view)
                .setPositiveButton(flipboard.core.R.string.confirm_button) { _, _ ->
                    val txt = input.text.toString().trim().dropParenthesizedSuffix()
                    // Same rule as the order dialog: only a changed value fires the callback, and
                    // blank text is stored as an empty string.
                    if (adOverride != txt) {
                        adOverride = txt
                        onAdOverrideChanged()
                    }
                }
                .setNegativeButton(flipboard.core.R.string.cancel_button, null)
                .setNeutralButton(flipboard.core.R.string.remove_button) { _, _ ->
                    adOverride = null
                    onAdOverrideChanged()
                }
                .create().apply {
                    window?.setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE))
                }.show()

        input.requestFocus()
    }
}
