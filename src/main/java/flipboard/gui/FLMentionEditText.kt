package flipboard.gui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.ListPopupWindow
import comments.CommentState
import flipboard.activities.FlipboardActivity
import flipboard.model.MentionLink
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.disposables.Disposable
import util.CollectionUtil

/**
 * A comment input that names users: typing "@" and a few letters of a name looks up the profiles
 * that match, and picking one puts "@name" in the text and keeps it as a mention.
 */
class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    private val mentions = mutableListOf<MentionLink>()
    private var search: Disposable? = null
    private var commentState: CommentState? = null

    /** The profiles found for the name being typed. */
    val mentionPopup: ListPopupWindow by lazy { ListPopupWindow(context).apply { anchorView = this@FLMentionEditText } }

    /** Looks up profiles as "@name" is typed; mentions are made on the flipboard service only. */
    fun setupMentions(activity: FlipboardActivity, service: String?, commentState: CommentState?) {
        this.commentState = commentState
        if (service != null && service != "flipboard") return
        val popup = mentionPopup
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Emptying the input ends a reply.
                if (s.isEmpty()) this@FLMentionEditText.commentState?.replyTo(null, null)
                val query = currentMentionQuery()
                search?.dispose()
                if (query == null || query.length < MIN_QUERY) {
                    popup.dismiss()
                    return
                }
                search = CollectionUtil.observeOnMain(FlipboardManager.instance.flapClient.searchSectionsByType(query, "profile"))
                    .flatMapIterable { it.searchResultItems.orEmpty() }
                    .filter { it.title != null }
                    .toList()
                    .subscribe({ profiles -> showProfiles(popup, query, profiles) }, { popup.dismiss() })
            }
        })
    }

    private fun showProfiles(popup: ListPopupWindow, query: String, profiles: List<SearchResultItem>) {
        if (profiles.isEmpty() || currentMentionQuery() != query) return popup.dismiss()
        popup.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, profiles.map { it.title }))
        popup.setOnItemClickListener { _, _, position, _ ->
            addMention(query, profiles[position])
            popup.dismiss()
        }
        popup.show()
    }

    /** The letters typed after an "@" up to the cursor, or null when the cursor is not in a name. */
    private fun currentMentionQuery(): String? {
        val before = text?.substring(0, selectionStart.coerceAtLeast(0)) ?: return null
        val at = before.lastIndexOf('@')
        return if (at < 0 || before.substring(at + 1).any { it.isWhitespace() }) null else before.substring(at + 1)
    }

    private fun addMention(query: String, profile: SearchResultItem) {
        val name = profile.title ?: return
        val end = selectionStart
        text?.replace(end - query.length - 1, end, "@$name ")
        mentions += MentionLink(profile.remoteid, name)
    }

    /** The mentions still in the text. */
    fun getMentions(): List<MentionLink> = mentions.filter { text?.contains("@${it.username}") == true }

    /** The text without its surrounding blanks. */
    fun getStrippedText(): String = text?.toString()?.trim().orEmpty()

    fun clearMentions() = mentions.clear()

    companion object {
        private const val MIN_QUERY = 2
    }
}
