package mentions

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.MentionLink

/**
 * A text being written or read together with its mentions, each over the "@Name" it stands on.
 * While the user types a name after an "@", [searchText] holds it.
 */
class MentionsString(text: String = "", mentions: List<Placed> = emptyList()) {
    /** A mention and where it stands in the text, from [start] until [end]. */
    class Placed(val link: MentionLink, val start: Int, val end: Int) {
        fun movedBy(offset: Int) = Placed(link, start + offset, end + offset)
    }

    var text: String = text
        private set

    private val placed: MutableList<Placed> = mentions.toMutableList()

    /** The mentions in the order they were made, with their places. */
    val placedMentions: List<Placed>
        get() = placed

    /** The mentions as they are posted. */
    val mentions: List<MentionLink>
        get() = placed.map { it.link }

    /** The name typed after an "@" just before the cursor; empty when none is being typed. */
    var searchText: String = ""
        private set

    /** Where the "@" of [searchText] is; -1 when none is typed. */
    private var searchStart = -1

    /** Whether a name is being typed that the mention search can look for. */
    fun isSearchable(): Boolean = searchText.isNotEmpty()

    /**
     * When the edit from [text] to [changedText] cuts into a mention, takes that whole mention out
     * of the text and returns where it began; otherwise returns -1 and changes nothing.
     */
    fun findMentionIndex(changedText: String, selectionStart: Int, selectionEnd: Int): Int {
        if (changedText == text) return -1
        val (start, oldEnd) = changedRange(changedText)
        val broken = placed.firstOrNull { it.start < oldEnd && start < it.end || start == oldEnd && it.start < start && start < it.end } ?: return -1
        removeLink(broken, broken.end)
        clearSearch()
        return broken.start
    }

    /**
     * Takes the edited text: mentions after the edit move with it, those it touched are dropped,
     * and (for a flipboard post, with no text selected) a name typed after an "@" becomes the search.
     */
    fun updateMentions(changedText: String, selectionStart: Int, selectionEnd: Int, isFlipboard: Boolean) {
        val (start, oldEnd) = changedRange(changedText)
        val delta = changedText.length - text.length
        placed.removeAll { !(it.end <= start || it.start >= oldEnd) }
        placed.replaceAll { if (it.start >= oldEnd) it.movedBy(delta) else it }
        text = changedText
        clearSearch()
        if (isFlipboard && selectionStart == selectionEnd && selectionStart <= text.length) {
            val at = text.lastIndexOf('@', selectionStart - 1)
            val typed = if (at >= 0) text.substring(at + 1, selectionStart) else ""
            if (at >= 0 && (at == 0 || text[at - 1].isWhitespace()) && typed.none { it.isWhitespace() } && placed.none { at in it.start until it.end }) {
                searchStart = at
                searchText = typed
            }
        }
    }

    /**
     * Puts [mention] in the text: in place of the name being typed, or (when [isEditingCustom], as
     * for the author replied to) at the start. Returns where the cursor goes.
     */
    fun select(mention: Mention, isEditingCustom: Boolean): Int {
        val label = "@" + mention.displayName
        val at = if (isEditingCustom || searchStart < 0) 0 else searchStart
        val replacedEnd = if (at == searchStart && !isEditingCustom) searchStart + 1 + searchText.length else at
        val inserted = "$label "
        text = text.replaceRange(at, replacedEnd, inserted)
        placed.replaceAll { if (it.start >= replacedEnd) it.movedBy(inserted.length - (replacedEnd - at)) else it }
        placed += Placed(MentionLink(mention.remoteId, mention.displayName), at, at + label.length)
        clearSearch()
        return if (isEditingCustom) text.length else at + inserted.length
    }

    /** Takes every mention of [mention]'s user out of the text, with the space after it. */
    fun remove(mention: Mention) {
        placed.filter { it.link.remoteid == mention.remoteId }.sortedByDescending { it.start }.forEach { link ->
            removeLink(link, if (text.getOrNull(link.end) == ' ') link.end + 1 else link.end)
        }
        clearSearch()
    }

    private fun removeLink(link: Placed, end: Int) {
        text = text.removeRange(link.start, end)
        placed.remove(link)
        placed.replaceAll { if (it.start >= end) it.movedBy(link.start - end) else it }
    }

    private fun clearSearch() {
        searchStart = -1
        searchText = ""
    }

    /** Where [changedText] differs from [text]: the start, and the end of the replaced part in [text]. */
    private fun changedRange(changedText: String): Pair<Int, Int> {
        val prefix = text.commonPrefixWith(changedText).length
        val suffix = minOf(text.commonSuffixWith(changedText).length, minOf(text.length, changedText.length) - prefix)
        return prefix to text.length - suffix
    }

    companion object {
        /** A posted text with the mentions its section links point at. */
        fun create(text: String, sectionLinks: List<ValidSectionLink>?): MentionsString =
            MentionsString(text, sectionLinks.orEmpty().mapNotNull { link ->
                val loc = link.referringTextLoc?.takeIf { it.size == 2 && it[0] >= 0 && it[0] + it[1] <= text.length }
                loc?.let { Placed(MentionLink(link.remoteId, link.title ?: text.substring(it[0] + 1, it[0] + it[1])), it[0], it[0] + it[1]) }
            })
    }
}
