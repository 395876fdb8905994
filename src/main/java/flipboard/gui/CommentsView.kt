/*
 * Loads an item's comments in the background and lists them as one inflated row per comment, where
 * tapping a row makes the pending comment a reply to it. bind stores the item and comment state,
 * sets the preview and then calls reload. Each reload cancels the request still running before it
 * starts another, so only the newest response fills the list. Detaching from the window cancels
 * the request too.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import comments.CommentState
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import util.CollectionUtil

/**
 * The comments of an item, oldest first, under a preview of the item. Tapping a comment makes the
 * comment being typed a reply to it.
 */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Set only by bind; reload and the row taps read it, so calling reload before bind throws.
     */
    private lateinit var item: FeedItem
    private var commentState: CommentState? = null
    private var load: Disposable? = null
    private val preview: TextView by lazy { findViewById(R.id.comments_preview) }
    private val list: LinearLayout by lazy { findViewById(R.id.comments_list) }

    /** The comments shown, as last loaded. */
    var comments: List<Commentary> = emptyList()
        private set

    fun bind(section: Section, item: FeedItem, fromUser: String?, commentState: CommentState, showPreview: Boolean) {
        this.item = item
        this.commentState = commentState
        preview.text = item.primaryItem.title
        preview.visibility = if (showPreview) View.VISIBLE else View.GONE
        reload(false, fromUser)
    }

    fun setPreviewClickListener(listener: OnClickListener) = preview.setOnClickListener(listener)

    /** Loads the comments again; [scrollToEnd] shows the newest once they are in. */
    fun reload(scrollToEnd: Boolean, fromUser: String?) {
        // Without this, an older and slower response could arrive late and replace the rows from a
        // newer one.
        load?.dispose()
        // With no social activity id there is nothing to fetch, so the list is emptied at once and
        // no request starts.
        val oid = item.primaryItem.socialActivityId ?: return show(emptyList())
        // The request runs on the IO scheduler and the result comes back on the main thread, where
        // views may change. Only the response item whose id equals oid supplies commentary; if
        // none matches, the list empties. On error, show(comments) redraws the last loaded list
        // unchanged.
        load = CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().getComments(oid)))
            .subscribe({ result ->
                show(result.items.firstOrNull { it.id == oid }?.commentary.orEmpty())
                // The scroll target is the parent when it is a ScrollView, or else a child with
                // the comments_scroll id. post delays fullScroll until the new rows are laid out,
                // so the scroll can reach the last one.
                if (scrollToEnd) (parent as? ScrollView ?: findViewById<ScrollView>(R.id.comments_scroll))?.let { sv -> sv.post { sv.fullScroll(View.FOCUS_DOWN) } }
            }, { show(comments) })
    }

    private fun show(comments: List<Commentary>) {
        this.comments = comments
        // Old rows go first, or each reload would stack a second copy of the list.
        list.removeAllViews()
        for (comment in comments) {
            // Inflating against list with attachToRoot false gives the row the list's layout
            // params, while addView below attaches it.
            val row = LayoutInflater.from(context).inflate(R.layout.comment_row, list, false)
            // A null display name falls back to the username.
            row.findViewById<TextView>(R.id.comment_author).text = comment.authorDisplayName ?: comment.authorUsername
            row.findViewById<TextView>(R.id.comment_text).text = comment.text
            // Each listener keeps its own comment; commentState is read at tap time, so a later
            // bind changes where replies go.
            row.setOnClickListener { commentState?.replyTo(item.primaryItem, comment) }
            list.addView(row)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops a late response from rebuilding rows in a view that is off screen.
        load?.dispose()
        super.onDetachedFromWindow()
    }

    /** A comment typed and not sent, kept for the item while the screen is away. */
    class CommentCache(val item: FeedItem?, val text: String, val replyItem: ItemFromServer?)

    companion object {
        @JvmStatic
        var commentCache: CommentCache? = null
    }
}
