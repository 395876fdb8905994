/*
 * Shows one topic as a row: its title, stretched over the spare width, and a follow button. bind
 * points the button at the topic's section, found on the user by the link's remote id, and at the
 * feed the follow is counted in. A follow on the button reaches the callback last given to
 * setOnFollow, with this row, whose item tells which topic.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog

internal val log = FlipLog.create("community")

/** A topic offered to follow (in [FollowDiscoveryListView]): its name and a follow button. */
class TopicFollowView(context: Context) : LinearLayout(context) {
    var item: FeedItem? = null
        private set
    private val titleView = FLTextView(context)
    private val followButton = FollowButton(context)
    private var onFollow: ((TopicFollowView) -> Unit)? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(followButton)
        followButton.setShowFollowState(true)
        followButton.setFrom("follow_discovery")
        // The callback is read at each follow, so setOnFollow may come before or after bind; with
        // none set, nothing is passed on.
        followButton.onFollow = { onFollow?.invoke(this) }
    }

    /** Shows [topic]; a follow is logged as made in [section]. */
    fun bind(topic: FeedItem, section: Section?) {
        item = topic
        titleView.text = topic.title
        val link = topic.section
        followButton.setSection(FlipboardManager.instance.user.getSectionById(link?.remoteid.orEmpty(), "topic", link?.title, null, null, false))
        followButton.setFeedId(section?.getRemoteId())
    }

    fun setOnFollow(onFollow: (TopicFollowView) -> Unit) {
        this.onFollow = onFollow
    }
}
