/*
 * Shows every section page template as a row in an AdapterView and opens a template's text when
 * its row is tapped. Each row holds the template's name and description, a warning when the
 * template is not in the paginatable set, and one preview view (two on tablets). The paginatable
 * set is worked out at the first getView call from the content view's size and is then kept, so
 * the sizes read at that moment are the ones used for every later row. A click adds a
 * TemplateTextFragment over android.R.id.content and passes it only the row position.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.service.FlipboardManager
import util.PageTemplateText

class PageTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    /**
     * Read once at construction; getItem, getCount and getItemId all index into this list.
     */
    private val templates = SectionPageTemplates.allTemplates
    /**
     * Pixels are turned into dp by dividing by density, e.g. a 1080 px wide view at density 3.0
     * gives 360; the lazy runs only on first read.
     */
    private val paginatableTemplatesLazy = lazy { val metrics = activity.resources.displayMetrics; SectionPageTemplates.getPaginatableTemplates((activity.contentView.width / metrics.density).toInt(), (activity.contentView.height / metrics.density).toInt()) }
    /**
     * Used only as the left margin of the second preview on tablets.
     */
    private val itemSpacing = activity.resources.getDimensionPixelSize(R.dimen.item_space)

    /**
     * Delegating to the lazy means the set is computed once, on the first getView call that reads
     * it.
     */
    private val paginatableTemplates by paginatableTemplatesLazy

    override fun getItem(position: Int) = templates[position]

    override fun getCount() = templates.size

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Each call builds a whole new row; convertView is never used.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)

        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        val padding = linearLayout.resources.getDimensionPixelSize(R.dimen.item_space_extra)
        linearLayout.setPadding(padding, padding, padding, padding)

        val nameTextView = FLStaticTextView(activity)
        nameTextView.text = "Name: " + template.name
        linearLayout.addView(nameTextView)

        val descriptionTextView = FLStaticTextView(activity)
        descriptionTextView.text = "Description: " + template.description
        linearLayout.addView(descriptionTextView)

        // A template outside the paginatable set gets a warning line, and the same membership test
        // is passed to each preview view.
        if (!paginatableTemplates.contains(template)) {
            val warning = FLStaticTextView(activity)
            warning.text = "Unavailable for pagination on this device"
            linearLayout.addView(warning)
        }

        val previewRow = LinearLayout(activity)
        previewRow.orientation = LinearLayout.HORIZONTAL
        previewRow.gravity = Gravity.CENTER_VERTICAL
        // Width 0 with weights gives the previews a 10:15 split on tablets (40% and 60% of the
        // space left after the margin); with one preview it fills the row.
        val preview1LayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10f)
        previewRow.addView(TemplatePreviewView(activity, template, true, paginatableTemplates.contains(template)), preview1LayoutParams)
        // Only tablets get the second preview, spaced from the first by itemSpacing.
        if (FlipboardManager.instance.isTablet) {
            val preview2LayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15f)
            preview2LayoutParams.leftMargin = itemSpacing
            previewRow.addView(TemplatePreviewView(activity, template, false, paginatableTemplates.contains(template)), preview2LayoutParams)
        }

        linearLayout.addView(previewRow)
        return linearLayout
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position travels in the arguments bundle, not the constructor, so a recreated
        // fragment can still read it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TemplateTextFragment().apply { arguments = bundleOf("position" to position) }).commit()
    }

    /** The text of the template at the "position" argument; a named class, so it is made again with its screen. */
    class TemplateTextFragment : LifecycleFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
            val view = FLStaticTextView(inflater.context)
            view.setBackgroundResource(R.color.background_light)
            // requireArguments throws if no arguments are set; the position indexes allTemplates,
            // the list the adapter's positions come from.
            view.text = PageTemplateText.format(SectionPageTemplates.allTemplates[requireArguments().getInt("position")])
            return view
        }
    }
}
