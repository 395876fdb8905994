package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Follows its section for the user, or stops following it, on a tap; with [setShowFollowState] it
 * says "Following" once the section is followed. [setInverted] is for a dark background.
 */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var section: Section? = null
    private var inverted = false
    private var showFollowState = false
    private var from = ""
    private var feedId: String? = null

    /** Hears of each follow made with the button. */
    var onFollow: (() -> Unit)? = null

    init {
        setOnClickListener {
            section?.let {
                val follow = !it.isFollowing
                FlipboardManager.instance.user.followSection(it, follow, true, from, feedId)
                if (follow) onFollow?.invoke()
            }
            refresh()
        }
        refresh()
    }

    fun setSection(section: Section?) {
        this.section = section
        refresh()
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        refresh()
    }

    fun setShowFollowState(showFollowState: Boolean) {
        this.showFollowState = showFollowState
        refresh()
    }

    /** Where the follow comes from, for the usage log. */
    fun setFrom(from: String) {
        this.from = from
    }

    /** The feed the button is shown in, for the usage log. */
    fun setFeedId(feedId: String?) {
        this.feedId = feedId
    }

    private fun refresh() {
        val following = showFollowState && section?.isFollowing == true
        setText(if (following) R.string.social_button_following else R.string.social_button_follow)
        isSelected = following
        val background = if (following) R.color.separator_light else if (inverted) R.color.white else R.color.brand_red
        setBackgroundColor(ContextCompat.getColor(context, background))
        setTextColor(ContextCompat.getColor(context, if (inverted || following) R.color.black else R.color.white))
    }
}
