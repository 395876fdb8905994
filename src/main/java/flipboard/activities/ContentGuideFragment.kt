/*
 * Hosts a ContentGuideView as a page. onCreateView creates the view and keeps it in guideView,
 * onDestroyView clears it, and each notifyResumed shows it with a source read from the fragment
 * arguments.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import ads.reporting.ContentGuideView

class ContentGuideFragment: PageFragment() {
    private var guideView: ContentGuideView? = null

    override fun notifyResumed(activityVisible: Boolean) {
        super.notifyResumed(activityVisible)
        guideView?.apply {
            // Falls back to "simple_content_guide" when there are no arguments or the key is
            // missing.
            val source = arguments?.getString("flipboard_nav_from") ?: "simple_content_guide"
            show(null, source)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ContentGuideView {
        val context = inflater.context
        return ContentGuideView(context).also { guideView = it }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        guideView = null
    }
}
