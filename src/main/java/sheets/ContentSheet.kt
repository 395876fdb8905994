/*
 * Builds a sheet whose field searches flap on every edit and refills the result list with one
 * tappable row per hit, passing the picked item to onPicked.
 */
package sheets

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SimpleTextWatcher
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import rxutil.LoggingSingleObserver
import util.CollectionUtil

/** A sheet to find content on flap by name: a search field and the sections found; a tap picks one. */
class ContentSheet(
    private val activity: FlipboardActivity,
    private val initialQuery: String?,
    private val showSearch: Boolean,
    private val onPicked: (SearchResultItem) -> Unit,
) {
    fun createView(): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.content_sheet, null)
        val query = view.findViewById<EditText>(R.id.content_sheet_search)
        val results = view.findViewById<LinearLayout>(R.id.content_sheet_results)
        // When the field is hidden its watcher still runs, so the initial query set at the end
        // still fills the list.
        query.visibility = if (showSearch) View.VISIBLE else View.GONE
        query.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: android.text.Editable) {
                val text = s.toString().trim()
                // Clearing the field empties the list without making a request.
                if (text.isEmpty()) return results.removeAllViews()
                // Results arrive on the main thread. A response whose query no longer matches the
                // field's current trimmed text is dropped, so a slow older search cannot overwrite
                // newer results.
                CollectionUtil.observeOnMain(FlipboardManager.instance.flapClient.searchFullResults(text).toObservable())
                    .doOnNext { found ->
                        if (query.text.toString().trim() != text) return@doOnNext
                        // The old rows go first, so each response replaces the list rather than
                        // adding to it.
                        results.removeAllViews()
                        found.forEach { item ->
                            results.addView((LayoutInflater.from(activity).inflate(R.layout.board_topic_row, results, false) as TextView).apply {
                                this.text = item.title
                                setOnClickListener { onPicked(item) }
                            })
                        }
                    }
                    .subscribe(LoggingSingleObserver())
            }
        })
        // The text is set after the watcher is attached, so this starts a search for the initial
        // query.
        initialQuery?.let { query.setText(it) }
        return view
    }
}
