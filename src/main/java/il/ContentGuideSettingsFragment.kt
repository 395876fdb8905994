/*
 * Builds a settings screen holding one empty category, then fills it once the content guide file
 * has loaded on an IO thread and come back on the main thread. The subscription is kept so that
 * onDestroy can dispose it. A load that yields no file bytes leaves the category empty.
 */
package il

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.model.ConfigContentGuide
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.service.FileBytesSource
import flipboard.service.FilterConverter
import flipboard.service.StaticFileCache
import flipboard.service.StaticFileInfo
import flipboard.service.flipboardSettings
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import json.JsonUtil

/**
 * The regional editions of contentGuide.json (through StaticFileCache), one radio row each; the
 * chosen one is kept under content_guide_locale, which the content guide is then fetched for.
 */
class ContentGuideSettingsFragment : PreferenceFragmentCompat() {
    private var loading: Disposable? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        val editions = FLPreferenceCategory(requireContext()).apply { setRemoveEmptyMargins(true) }
        screen.addPreference(editions)
        preferenceScreen = screen
        // A load error is only logged, and the screen stays without rows.
        loading = StaticFileCache.getOrCreate(StaticFileInfo.CONTENT_GUIDE).load()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->
                if (file is FileBytesSource) {
                    // Only a source that has bytes is used. Its bytes are decoded as text and
                    // parsed with Gson.
                    showEditions(editions, JsonUtil.getGson().fromJson(String(file.getFileBytes()), ConfigContentGuide::class.java))
                }
            }, { StaticFileCache.logger.error("content guide: %s", it) })
    }

    private fun showEditions(editions: FLPreferenceCategory, guide: ConfigContentGuide) {
        // Clears the rows first so the category holds only this guide's editions.
        editions.removeAll()
        val current = FilterConverter.getContentGuideLocale()
        for (edition in guide.editions) {
            val row = RadioButtonPreference(requireContext())
            row.title = edition.title ?: edition.locale
            // The row does not persist a value under its own key. Its click handler writes
            // content_guide_locale itself.
            row.isPersistent = false
            // The row starts checked when its locale matches the current choice.
            row.isChecked = edition.locale == current
            row.setOnPreferenceClickListener {
                flipboardSettings.edit().putString("content_guide_locale", edition.locale).apply()
                // Unchecks every other row, so only the clicked row stays checked. The cast holds
                // because showEditions adds nothing but RadioButtonPreference rows here.
                for (i in 0 until editions.preferenceCount) {
                    (editions.getPreference(i) as RadioButtonPreference).isChecked = editions.getPreference(i) === row
                }
                true
            }
            editions.addPreference(row)
        }
    }

    override fun onDestroy() {
        // Disposing stops a load that finishes late from adding rows to a destroyed fragment.
        loading?.dispose()
        super.onDestroy()
    }
}
