package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R

/**
 * An item's action bar: like, comment, flip and share, each a button with its word and count, and
 * the theme's service's own action (repost, or boost for mastodon). A tap reports the action and,
 * for like, whether the tap takes it (true) or takes it back (false).
 */
class CoreActionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /** One action's button. */
    inner class ActionState(val type: CoreActionType, private val label: Int) {
        val button = TextView(context).apply {
            gravity = Gravity.CENTER
            setOnClickListener { listener?.invoke(type, type == CoreActionType.LIKE && !isActive) }
            // the count is drawn inside the button: holding the button is the tap on its count
            setOnLongClickListener { countListener?.invoke(type) ?: false }
        }
        private var count = 0
        var isActive = false
            private set

        fun setCount(count: Int) {
            this.count = count
            update()
        }

        fun setActive(active: Boolean) {
            isActive = active
            update()
        }

        fun setEnabled(enabled: Boolean) {
            button.isEnabled = enabled
            update()
        }

        fun setVisible(visible: Boolean) {
            button.visibility = if (visible) VISIBLE else GONE
        }

        fun update() {
            val word = context.getString(label)
            button.text = if (count > 0) "$word $count" else word
            button.setTextColor(context.getColor(when {
                !button.isEnabled -> R.color.white_30
                isActive -> theme.activeColor
                else -> R.color.white_75
            }))
        }
    }

    inner class States {
        val like = ActionState(CoreActionType.LIKE, R.string.like_button)
        val comment = ActionState(CoreActionType.COMMENT, R.string.comment_button)
        val flip = ActionState(CoreActionType.FLIP, R.string.flip_button)
        val share = ActionState(CoreActionType.SHARE, R.string.share_button)
        val repost = ActionState(CoreActionType.EXTERNAL_REPOST, R.string.repost_button)
        val boost = ActionState(CoreActionType.MASTODON_BOOST, R.string.boost_button)
        val all = listOf(like, comment, flip, share, repost, boost)

        fun setTheme(theme: ActionBarTheme) {
            this@CoreActionsBar.theme = theme
            repost.setVisible(theme.extraAction == repost.type)
            boost.setVisible(theme.extraAction == boost.type)
            all.forEach { it.update() }
        }
    }

    private var theme = ActionBarTheme.FLIPBOARD
    private var listener: ((CoreActionType, Boolean) -> Unit)? = null
    private var countListener: ((CoreActionType) -> Boolean)? = null

    val coreActionStates = States()

    init {
        coreActionStates.all.forEach {
            addView(it.button, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // shows the default theme's buttons, each with its word
        coreActionStates.setTheme(theme)
    }

    fun setOnCoreActionClick(listener: (type: CoreActionType, actionTaken: Boolean) -> Unit) {
        this.listener = listener
    }

    /** [listener] hears a tap on an action's count and tells whether it took it. */
    fun setOnCoreActionCountClick(listener: (type: CoreActionType) -> Boolean) {
        countListener = listener
    }

    /** Tablets gather the buttons in the middle; phones spread them over the bar. */
    fun setCenterAllActions(center: Boolean) {
        gravity = Gravity.CENTER
        coreActionStates.all.forEach { it.button.layoutParams = if (center) LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT) else LayoutParams(0, LayoutParams.MATCH_PARENT, 1f) }
    }

    /** The bar stays dark whatever the app's theme. */
    fun setBackgroundAlwaysDark(dark: Boolean) {
        if (dark) setBackgroundResource(R.color.true_black) else background = null
    }
}
