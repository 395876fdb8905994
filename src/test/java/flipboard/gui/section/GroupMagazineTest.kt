/*
 * Creates two group magazines from home with the science topic as their root. It checks on the
 * flap server that both land on a single board whose root topic is science, listed in creation
 * order. Screen is a bare FlipboardActivity that serves only as the context for building the home
 * intent. Each pass of the loop launches the create screen from home, fills in the title and
 * submits. It then waits on server state twice: first for a magazine with that title to exist,
 * then for the board's list to equal every magazine made so far. The second pass therefore starts
 * only after the first magazine is attached.
 */
package flipboard.gui.section

import flapserver.FlapServerRule
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.FLEditText
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.SectionRepository
import flipboard.service.FlipboardManager
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.idleUntilValue
import testing.signInSeedReader

@RunWith(RobolectricTestRunner::class)
class GroupMagazineTest {
    class Screen : FlipboardActivity()

    @get:Rule
    val flap = FlapServerRule()

    /** A group magazine made from home with a root topic gets that topic's board; a second one shares the board. */
    @Test
    fun groupMagazineWithRootTopicGetsTheTopicBoard() {
        signInSeedReader()
        FlipboardManager.instance.onLoginComplete()
        SectionRepository.favoritesVersion = 0
        val starter = Robolectric.buildActivity(Screen::class.java).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(starter, "test")).setup().get()
        /**
         * The safe calls skip any board that has no root topic or remote id instead of throwing.
         */
        fun scienceBoards() = flap.server.allBoards().filter { it["rootTopic"]?.jsonObject?.get("remoteid")?.jsonPrimitive?.content == "topic/science" }
        /**
         * A board with no magazines array counts as empty; an entry lacking remoteid makes the !!
         * throw.
         */
        fun boardMagazines() = scienceBoards().flatMap { board -> board["magazines"]?.jsonArray.orEmpty().map { it.jsonObject["remoteid"]!!.jsonPrimitive.content } }
        val made = mutableListOf<String>()
        for (title in listOf("Lab notes", "Field notes")) {
            CreateCustomMagazineActivity.launch(home, CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, "home_carousel", 7, "topic/science", "Science")
            // launch only records the start on home; the started intent is taken from home's
            // shadow here and built into a live create screen.
            val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            create.findViewById<FLEditText>(R.id.create_magazine_title).setText(title)
            create.findViewById<android.view.View>(R.id.create_magazine_button).performClick()
            // The remote id of the magazine that the server created with this title.
            made += idleUntilValue { flap.server.magazines().firstOrNull { it["title"]?.jsonPrimitive?.content == title }?.get("remoteid")?.jsonPrimitive?.content }
            // takeIf yields null until the lists match, so the wait ends only once the board holds
            // exactly the magazines made so far, in order.
            idleUntilValue { boardMagazines().takeIf { it == made } }
        }
        /**
         * Only one science board exists, so the second magazine joined the first one's board
         * rather than getting a new one.
         */
        assertEquals(1, scienceBoards().size)
        assertEquals(made, boardMagazines())
    }
}
