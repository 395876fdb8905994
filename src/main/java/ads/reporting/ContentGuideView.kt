package ads.reporting

import android.content.Context
import android.widget.CheckedTextView
import android.widget.LinearLayout
import flipboard.model.ConfigContentGuide
import flipboard.service.FileBytesSource
import flipboard.service.FilterConverter
import flipboard.service.StaticFileCache
import flipboard.service.StaticFileInfo
import flipboard.service.flipboardSettings
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import json.JsonUtil

/**
 * The regional editions guide: the editions of contentGuide.json, one row each, the chosen one
 * checked; a tap picks that edition (content_guide_locale).
 */
class ContentGuideView(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
    }

    /** Loads the guide and shows its editions; [navFrom] names where it was opened from (in the log of a failed load). */
    fun show(section: String?, navFrom: String) {
        StaticFileCache.getOrCreate(StaticFileInfo.CONTENT_GUIDE).load()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->
                if (file is FileBytesSource) {
                    showEditions(JsonUtil.getGson().fromJson(String(file.getFileBytes()), ConfigContentGuide::class.java))
                }
            }, { StaticFileCache.logger.error("content guide (%s): %s", navFrom, it) })
    }

    private fun showEditions(guide: ConfigContentGuide) {
        removeAllViews()
        val current = FilterConverter.getContentGuideLocale()
        for (edition in guide.editions) {
            val row = CheckedTextView(context)
            row.text = edition.title ?: edition.locale
            row.isChecked = edition.locale == current
            row.setOnClickListener {
                flipboardSettings.edit().putString("content_guide_locale", edition.locale).apply()
                for (i in 0 until childCount) (getChildAt(i) as CheckedTextView).isChecked = getChildAt(i) === row
            }
            addView(row)
        }
    }
}
