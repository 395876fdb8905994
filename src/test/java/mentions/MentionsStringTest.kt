/*
 * Tests how MentionsString tracks mentions in edited text. `draft` builds "Hi @Ada thanks" the way
 * a user would: typing "@Ad" makes "Ad" the search text, picking Ada turns it into a mention, and
 * more typing follows. The tests then check that the mention shifts with edits before it, that
 * deleting into it removes it whole, and that a reply target is put first and taken out again.
 */
package mentions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MentionsStringTest {
    private val ada = Mention("profile/ada", "Ada")

    /** "Hi @Ada thanks", with the mention made by typing "@Ad" and picking Ada. */
    private fun draft() = MentionsString().apply {
        // The cursor at 6 is the end of "Hi @Ad", so the text after "@" is searched.
        updateMentions("Hi @Ad", 6, 6, true)
        assertEquals("Ad", searchText)
        // The returned cursor 8 is one past the end of "Hi @Ada", which is 7 characters.
        assertEquals(8, select(ada, false))
        updateMentions("Hi @Ada thanks", 14, 14, true)
    }

    @Test
    fun typedNameBecomesAMentionThatMovesWithEditsBeforeIt() {
        val text = draft()
        assertEquals("Hi @Ada thanks", text.text)
        assertFalse(text.isSearchable())
        // Inserting "Oh " (3 characters) ahead moves the mention from 3 until 7 to 6 until 10.
        text.updateMentions("Oh hi @Ada thanks", 3, 3, true)
        assertEquals(listOf(6 until 10), text.placedMentions.map { it.start until it.end })
        assertEquals("""{"remoteid":"profile/ada","username":"Ada"}""", text.mentions.single().toString())
    }

    @Test
    fun deletingIntoAMentionTakesOutTheWholeMention() {
        val text = draft()
        // Deleting the "a" of "@Ada" removes the whole mention and returns its start, 3.
        assertEquals(3, text.findMentionIndex("Hi @Ad thanks", 6, 6))
        assertEquals("Hi  thanks", text.text)
        assertEquals(emptyList<Any>(), text.mentions)
        // An edit that reaches no mention gives -1.
        assertEquals(-1, text.findMentionIndex("Hi  thanks!", 11, 11))
    }

    @Test
    fun replyTargetIsPutFirstAndTakenOutAgain() {
        val text = draft()
        // The reply target goes in front, and the returned cursor is the end of the whole text.
        assertEquals("@Bo Hi @Ada thanks".length, text.select(Mention("profile/bo", "Bo"), true))
        assertEquals("@Bo Hi @Ada thanks", text.text)
        text.remove(Mention("profile/bo", "Bo"))
        assertEquals("Hi @Ada thanks", text.text)
        // Removing the reply target moves Ada back to 3 until 7.
        assertEquals(listOf(3 until 7), text.placedMentions.map { it.start until it.end })
    }
}
