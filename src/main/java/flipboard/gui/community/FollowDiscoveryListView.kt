/*
 * Shows a header followed by up to ten topic rows that suggest sections to follow. bindTopics
 * fills the rows and stores every candidate topic in an ordered reserve map. onMeasure keeps only
 * the rows that fit the available height and removes their topics from the reserve. The topics
 * left in the reserve are the replacements that replaceTopicView fades in after a row's topic is
 * followed.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import flipboard.core.R
import flipboard.gui.FLViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyDimen
import flipboard.gui.section.SectionEventBus
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import extensions.nullIfEmpty

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : FLViewGroup(context, attrs) {
    private var section: Section? = null
    var maxHeight: Int? = null
    /**
     * Keyed by topic id, in insertion order. Topics without an id share the empty-string key, so
     * only the last one of them is kept.
     */
    private val reserveTopics = LinkedHashMap<String, FeedItem>()
    var sectionViewUsageTracker: SectionEventBus? = null
    private val headerContainer: View by bindView(R.id.follow_discovery_list_header)
    private val topicViews = ArrayList<TopicFollowView>()
    private val childViewMargin by lazyDimen(R.dimen.spacing_48)
    private val space by lazyDimen(R.dimen.spacing_16)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Exactly ten rows are created once and later reused. Any topics beyond ten can only
        // appear as replacements.
        for (topicIndex in 1..10) {
            val topicView = TopicFollowView(context)
            topicViews.add(topicView)
            addView(topicView)
            // The first topic view gets a larger gap below the header
            val topMargin = if (topicIndex == 1) childViewMargin else space
            // This cast requires the params that addView assigned to be MarginLayoutParams.
            topicView.layoutParams = (topicView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            }
            topicView.visibility = View.GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = maxHeight
        // Building a spec from maxHeight and reading its size back just yields maxHeight. The
        // measured height is therefore maxHeight or the offered height, not the height of the
        // content.
        val initialSize = if (maxHeight != null) {
            MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var size = initialSize - paddingTop - paddingBottom
        measureChildView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        size -= FLViewGroup.heightOf(headerContainer)
        // Topic views that fit are kept and their topics leave the reserve; the rest are hidden
        for (topicView in topicViews) {
            measureChildWithMargins(topicView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val height = FLViewGroup.heightOf(topicView)
            // Rows are checked in order against the height that is left. For example, 1000 minus a
            // 200 header leaves 800, so four 180-high rows fit (720) and the fifth is hidden. A
            // later, shorter row can still fit.
            if (topicView.visibility == View.VISIBLE && size >= height) {
                size -= height
                val topic = topicView.item
                // A shown topic leaves the reserve so that it is never offered again as a
                // replacement.
                if (topic != null && reserveTopics.remove(topic.id) != null) {
                    log.d { "Showing [${topic.title}] in initial list" }
                }
            } else {
                topicView.visibility = View.GONE
            }
        }
        setMeasuredDimension(width, initialSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingTop = paddingTop
        val paddingLeft = paddingLeft
        val width = r - l - paddingRight
        var top = paddingTop + FLViewGroup.layoutDown(headerContainer, paddingTop, paddingLeft, width, Gravity.CENTER)
        for (topicView in topicViews) {
            top += FLViewGroup.layoutDown(topicView, top, paddingLeft, width, Gravity.CENTER)
        }
    }

    fun bindTopics(section: Section, item: FeedItem) {
        this.section = section
        val articlesSectionItems = item.items.orEmpty().filter { it.isSection }
        // Leave out topics the user already follows, unless that leaves none
        val keyTopics = articlesSectionItems.filter {
            // A topic counts as followed only if the user's own section with that remote id
            // reports isFollowing true.
            it.section?.remoteid?.let { id -> FlipboardManager.instance.user.getSectionById(id) }?.isFollowing != true
        }.nullIfEmpty() ?: articlesSectionItems
        if (keyTopics.isNotEmpty()) {
            log.d {
                "${keyTopics.size} topics to show: ${keyTopics.map { "[${it.title}]" }}\n" +
                        "Original list (${articlesSectionItems.size}): ${articlesSectionItems.map { "[${it.title}]" }}"
            }
            // The reserve is added to and not cleared, so entries from an earlier bind stay in it.
            // At this point it holds every key topic, shown or not, until onMeasure removes the
            // ones that are shown.
            keyTopics.associateByTo(reserveTopics) { it.id.orEmpty() }
            // zip stops at the shorter list. Rows beyond the number of topics keep whatever
            // visibility they already had.
            for ((topicView, sectionTopics) in topicViews zip keyTopics) {
                topicView.visibility = View.VISIBLE
                topicView.bind(sectionTopics, section)
                topicView.setOnFollow {
                    replaceTopicView(it)
                }
            }
        } else {
            log.d {
                "No topics to show\n" +
                        "Original list (${articlesSectionItems.size}): ${articlesSectionItems.map { "[${it.title}]" }}"
            }
        }
    }

    /**
     * When a topic is followed, fades its view out and back in showing the next reserve topic.
     */
    private fun replaceTopicView(topicView: TopicFollowView) {
        // Takes the oldest remaining entry. When the reserve is empty, the row keeps showing the
        // topic that was just followed.
        val reserveTopicKey = reserveTopics.keys.firstOrNull()
        if (reserveTopicKey != null) {
            val replacementTopic = reserveTopics.remove(reserveTopicKey)
            if (replacementTopic != null) {
                topicView.animate()
                        .alpha(0f)
                        .setStartDelay(500)
                        .setDuration(300)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .setListener(object : AnimatorListenerAdapter() {
                            // Rebinding while the row is fully transparent hides the change of
                            // content. The section field is read at this moment, not when the
                            // follow happened.
                            override fun onAnimationEnd(animation: Animator) {
                                log.d {
                                    "Replacing topic: [${topicView.item?.title}] -> [${replacementTopic.title}]\n" +
                                            "Remaining reserve topics (${reserveTopics.size}): ${reserveTopics.map { "[${it.value.title}]" }}"
                                }
                                topicView.bind(replacementTopic, section)
                                topicView.animate()
                                        .alpha(1f)
                                        .setDuration(300)
                                        .setInterpolator(AccelerateDecelerateInterpolator())
                                        .setListener(null)
                                        .setStartDelay(500)
                                        .start()
                            }
                        })
                        .start()
            }
        }
    }
}
