package sourcepicker

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.SearchResultItem

/**
 * The sources picked for a board: one row each (a tap drops it), and a row that opens the content
 * sheet to pick another.
 */
class SourcePresenter(
    private val activity: FlipboardActivity,
    private val onSourcesChanged: (List<Source>) -> Unit,
    showPresenter: (SourcePresenter) -> Unit,
) {
    /** A picked source: a section's remote id and its title. */
    class Source(val id: String, val title: String?)

    private val sources = mutableListOf<Source>()
    val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    init {
        view.addView(row(activity.getString(R.string.add_sources_button)).apply { setOnClickListener { showPresenter(this@SourcePresenter) } })
        view.addView(rows)
    }

    fun addSource(item: SearchResultItem) {
        val id = item.remoteid ?: return
        if (sources.none { it.id == id }) sources += Source(id, item.title)
        update()
    }

    private fun update() {
        rows.removeAllViews()
        sources.forEach { source ->
            rows.addView(row(source.title ?: source.id).apply {
                setOnClickListener {
                    sources.remove(source)
                    update()
                }
            })
        }
        onSourcesChanged(sources.toList())
    }

    private fun row(text: CharSequence) =
        (LayoutInflater.from(activity).inflate(R.layout.board_topic_row, rows, false) as TextView).also { it.text = text }
}
