/*
 * Keeps the app's locale choice: the system locale captured at startup plus an optional override
 * string such as "fr_FR". applySavedLocale turns the stored override into a localized context, and
 * getCurrentLocale prefers the override over the system locale. The picker and the custom-entry
 * dialog pass the same callback back and forth, so cancelling or entering nothing returns to the
 * picker. The callback runs only when the override actually changes.
 */
package app.di

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import extensions.lazyDelegate
import extensions.nullIfEmpty
import flipboard.core.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.flipboardSettings
import preferences.Preferences
import ui.setTitleText
import java.util.Locale

/**
 * Contains functions and values specific to locales
 */
object LocaleManager {
    /**
     * Entries use language_country form; readLocaleOverride drops the third part of "en_US_beta",
     * so it gives the same Locale as "en_US".
     */
    private val supportedLocales = arrayOf(
            "en_US_beta",
            "en_US",
            "en_CA",
            "en_UK",
            "en_AU",
            "fr_FR",
            "de_DE",
            "es_ES",
            "it_IT",
            "nl_NL",
            "pt_BR",
            "pt_PT",
            "ja_JP",
            "ko_KR",
            "zh_TW",
            "zh_HK",
            "zh_CN")

    /**
     * Holds "en_US" until applySavedLocale runs with saveSystemLocale true.
     */
    private var systemLocale = Locale.US.toString()

    /**
     * Backed by the optional "locale_override" string in flipboardSettings; null means follow the
     * system locale.
     */
    var currentLocaleOverride: String? by lazyDelegate {
        with(Preferences) { flipboardSettings.optionalStringPref("locale_override") }
    }

    @JvmStatic
    fun getCurrentLocale() = currentLocaleOverride ?: systemLocale

    fun getSystemLocale() = systemLocale

    @JvmStatic
    fun applySavedLocale(context: Context, sharedPreferences: SharedPreferences, saveSystemLocale: Boolean = true): Context {
        var localizedContext = context

        if (saveSystemLocale) {
            // API 24 and up exposes a locale list whose first entry is the primary one; older
            // versions have only the single locale field.
            systemLocale = if (Build.VERSION.SDK_INT >= 24) {
                localizedContext.resources.configuration.locales.get(0).toString()
            } else {
                localizedContext.resources.configuration.locale.toString()
            }
        }

        val localeOverride: Locale? = sharedPreferences.readLocaleOverride()
        localeOverride?.let {
            // Changes the process-wide default, which isEnglishLocale reads.
            Locale.setDefault(localeOverride)
            val config = Configuration(localizedContext.resources.configuration)
            config.setLocale(localeOverride)
            // createConfigurationContext builds a new context, so callers must use the returned
            // value for the override to take effect.
            localizedContext = localizedContext.createConfigurationContext(config)
        }
        return localizedContext
    }

    private fun SharedPreferences.readLocaleOverride(): Locale? = getString("locale_override", null)?.let {
        val parts = it.split('_')
        // "de_DE" gives Locale("de", "DE"); values stored by the picker and the custom dialog
        // always contain an underscore.
        Locale(parts[0], parts[1])
    }

    @JvmStatic
    fun isEnglishLocale(): Boolean = Locale.getDefault().language == Locale.ENGLISH.language

    /**
     * Show a list of locales to override the default system locale.
     */
    fun showLocalePicker(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val oldValue = currentLocaleOverride

        // Choices are:
        // - Automatic (null);
        // - every element of [supportedLocales], checked against the current setting; and
        // - enter a custom value.
        // If the current setting is not supported by the app, it is added right after the automatic choice.

        val locales = mutableListOf("(Follow system locale)")
        // An override missing from the list, such as a custom "sv_SE", is inserted at index 1 so
        // it can still show as checked.
        if (oldValue != null && !supportedLocales.contains(oldValue)) {
            locales += oldValue
        }
        locales += supportedLocales
        locales += "(Add custom…)"

        // indexOf finds the override either in supportedLocales or at its inserted index 1; with
        // no override, the automatic entry at 0 is checked.
        val checkedItem = oldValue?.let { locales.indexOf(oldValue) } ?: 0
        MaterialAlertDialogBuilder(context).setTitleText("Locale Override")
            .setSingleChoiceItems(locales.toTypedArray(), checkedItem) { dialog, which ->
                onLocalePicked(locales, context, onLocaleOverrideChanged, dialog, which)
            }
            .show()
    }

    private fun onLocalePicked(locales: MutableList<String>, context: Context,
                               onLocaleOverrideChanged: () -> Unit, dialog: DialogInterface,
                               which: Int) {
        // Choices are matched by label text, so the two special labels are checked before the text
        // is treated as a locale.
        val newValue = locales[which]
        if (newValue == "(Add custom…)") {
            showCustomLocaleDialog(context, onLocaleOverrideChanged)
        } else if (newValue == "(Follow system locale)") {
            if (currentLocaleOverride != null) {
                currentLocaleOverride = null
                onLocaleOverrideChanged()
            }
        } else {
            if (currentLocaleOverride != newValue) {
                currentLocaleOverride = newValue
                onLocaleOverrideChanged()
            }
        }
        dialog.dismiss()
    }

    private fun showCustomLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val row = View.inflate(context, R.layout.dialog_edit_text, null)
        val textEdit = row.findViewById<EditText>(R.id.dialog_edit_text_input)
        val dialog = MaterialAlertDialogBuilder(context)
                .setTitleText("Enter custom locale override")
                .setView(row)
                .setPositiveButton(R.string.ok_button) { _, _ ->
                    onCustomLocaleConfirmed(textEdit, context, onLocaleOverrideChanged)
                }
                .setNegativeButton(R.string.cancel_button) { _, _ ->
                    onCustomLocaleCancelled(context, onLocaleOverrideChanged)
                }.create()

        // Asks for the keyboard to open with the dialog; focus moves to the field once it is
        // shown.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show()
        textEdit.requestFocus()
    }

    private fun onCustomLocaleConfirmed(textEdit: EditText, context: Context, onLocaleOverrideChanged: () -> Unit) {
        var newValue: String? = textEdit.text.toString().trim()
        newValue = newValue.nullIfEmpty()

        newValue?.let {
            val parts = it.split("_")
            if (parts.size == 1) {
                // A bare language code gets its upper-cased copy as the country, so "fr" becomes
                // "fr_FR"; input with an underscore is stored as typed.
                newValue = parts[0] + "_" + parts[0].uppercase(Locale.ROOT)
            }
        }

        // Blank input stores nothing and reopens the picker, as cancelling does.
        if (newValue == null) {
            showLocalePicker(context, onLocaleOverrideChanged)
        } else {
            if (currentLocaleOverride != newValue) {
                currentLocaleOverride = newValue
                onLocaleOverrideChanged()
            }
        }
    }

    private fun onCustomLocaleCancelled(context: Context, onLocaleOverrideChanged: () -> Unit) {
        showLocalePicker(context, onLocaleOverrideChanged)
    }
}
