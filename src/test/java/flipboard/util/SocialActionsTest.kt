/*
 * Tests liking, unliking and muting authors through SocialActions against the local flap server of
 * FlapServerRule. Before each test the user is reset and signed in as uid 1234 with a flipboard
 * account. `feed` loads a section and runs main-thread tasks until it has items; `sent` counts
 * usage events the server received for an action. Each change is checked on the item in memory and
 * again on a freshly loaded Section, so the server's stored state is checked too.
 */
package flipboard.util

import flapserver.FlapServerRule
import flipboard.activities.FlipboardActivity
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.User
import flipboard.service.userSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class SocialActionsTest {
    /**
     * A bare subclass so Robolectric can build a FlipboardActivity.
     */
    class Screen : FlipboardActivity()

    @get:Rule
    val flap = FlapServerRule()

    @Before
    fun signIn() {
        FlipboardManager.instance.resetUser()
        /**
         * commit stores the uid synchronously before the account is attached.
         */
        userSettings.edit().putString(User.UID_KEY, "1234").commit()
        FlipboardManager.instance.user.setAccount(Account("flipboard", "me@example.com"))
    }

    private fun feed(section: Section): Section {
        SectionLoader.load(section, false, false)
        // Loading is asynchronous; idleUntil runs main-thread tasks until items arrive, failing
        // after its 30-second default.
        idleUntil { section.getItems().isNotEmpty() }
        return section
    }

    /**
     * The match includes the closing quote, so an "unlike" event is not counted for "like".
     */
    private fun sent(action: String) = flap.server.usageEvents.count { it.contains("\"event_action\":\"$action\"") }

    @Test
    fun likeFromTheFeedThenUnlike() {
        val activity = Robolectric.buildActivity(Screen::class.java).setup().get()
        val section = feed(FlipboardManager.instance.user.getSectionById("topic/technology", "topic", "Technology", "flipboard", null, false))
        val item = section.getItems()[0]

        // The same call toggles; on an item not yet liked it likes.
        SocialActions.likeOrUnlikeItem(activity, section, item, "feed", null)
        idleUntil { sent("like") == 1 }
        assertTrue(item.isLiked)
        // A new Section object, not the user's, reloaded from the server shows the like was stored
        // there.
        assertTrue(feed(Section("topic/technology", "topic", "Technology", "flipboard", null, false)).getItems()[0].isLiked)

        // On the now-liked item the call unlikes.
        SocialActions.likeOrUnlikeItem(activity, section, item, "feed", null)
        idleUntil { sent("unlike") == 1 }
        assertFalse(item.isLiked)
        assertFalse(feed(Section("topic/technology", "topic", "Technology", "flipboard", null, false)).getItems()[0].isLiked)
    }

    @Test
    fun mutedAuthorsItemsLeaveTheFeed() {
        // SocialActions keeps the manager it first saw; the user's sections are that manager's
        val section = feed(SocialActions.flipboardManager.user.getSectionById("topic/technology", "topic", "Technology", "flipboard", null, false))
        val item = section.getItems().first { it.authorUsername == "phonewriter" }

        SocialActions.muteAuthor(item.authorUsername, item.authorID, item.authorDisplayName)
        // The item is hidden at once, before the mute reaches the server.
        assertTrue(section.shouldHideItem(item))
        // Polls the server's user state until mutedAuthors is present; absent data counts as not
        // yet.
        idleUntil { FlipboardManager.instance.flapClient.getFlapService().getUserState(null).blockingFirst().state.data?.has("mutedAuthors") == true }
        val reloaded = feed(Section("topic/technology", "topic", "Technology", "flipboard", null, false))
        // After reloading, the muted author's items are gone and only t2 and t3 remain.
        assertEquals(listOf("t2", "t3"), reloaded.getItems().map { it.id })
    }
}
