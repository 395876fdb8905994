/*
 * Feeds the first-launch pages to a FlipView: position 0 is the cover, and each later position
 * holds one chunk of the config's categories. The continue buttons of the pages built so far are
 * kept in a list, so setNextEnabled can switch them all at once. nextEnabled sets the state of
 * pages built later. Clicks on category pages go to the listeners given to the constructor.
 */
package categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.FirstLaunchCoverView
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.model.ConfigFirstLaunch

/**
 * The first launch's pages: the cover (its button flips on), then the categories of the config,
 * [SECTIONS_PER_PAGE] to a page, each page with continue, sign-up and skip buttons.
 */
class CategoryAdapter(
    private val activity: FlipboardActivity,
    config: ConfigFirstLaunch,
    private val onClickSignUp: View.OnClickListener,
    private val onClickContinue: View.OnClickListener,
    private val onClickTile: View.OnClickListener,
    private val onClickSkip: View.OnClickListener
) : BaseAdapter() {
    /**
     * chunked leaves the last page short, so 14 categories give pages of 6, 6 and 2.
     */
    private val sectionPages = config.SectionsToChooseFrom.chunked(SECTIONS_PER_PAGE)
    private val continueButtons = ArrayList<View>()
    private var nextEnabled = false

    /** Continue works only while enough categories are picked. */
    fun setNextEnabled(enabled: Boolean) {
        nextEnabled = enabled
        continueButtons.forEach { it.isEnabled = enabled }
    }

    /**
     * There is one page for the cover plus one per chunk. With no categories, only the cover
     * remains.
     */
    override fun getCount() = 1 + sectionPages.size

    override fun getItem(position: Int): Any? = if (position == 0) null else sectionPages[position - 1]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A passed-in view is returned unchanged and is not rebound to this position.
        convertView?.let { return it }
        if (position == 0) {
            return FirstLaunchCoverView(activity).apply {
                // The cast needs the adapter to sit in a FlipView. Page 1 is the first category
                // page, and the move is animated.
                continueButton.setOnClickListener { (parent as FlipView).setCurrentPage(1, true) }
            }
        }
        // attachToRoot is false, so the page is returned unattached and the parent adds it.
        val page = LayoutInflater.from(activity).inflate(R.layout.first_launch_categories, parent, false)
        page.findViewById<FrameLayout>(R.id.first_launch_categories_grid).addView(SelectCategoriesGrid(activity, sectionPages[position - 1], onClickTile))
        page.findViewById<View>(R.id.first_launch_continue_button).also {
            it.setOnClickListener(onClickContinue)
            it.isEnabled = nextEnabled
            // Buttons stay in the list after their pages leave the screen, so later toggles still
            // reach them.
            continueButtons.add(it)
        }
        page.findViewById<View>(R.id.first_launch_sign_up_button).setOnClickListener(onClickSignUp)
        page.findViewById<View>(R.id.first_launch_skip_button).setOnClickListener(onClickSkip)
        return page
    }

    private companion object {
        const val SECTIONS_PER_PAGE = 6
    }
}
