/*
 * Exercises FlapApiClient against the local flap server. It covers the user-id interceptor's URL
 * rewriting, boards and a section feed loading into model objects, like requests, usage events and
 * revisioned user state. setUp resets the user and stores uid 1234 in user settings; the first
 * test shows the interceptor putting that id into the URL. Most calls are made synchronous with
 * blockingFirst, while the section load and the usage submission finish on the looper and are
 * awaited with idleUntil.
 */
package flipboard.service

import flapserver.FlapServerRule
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class FlapApiClientTest {
    @get:Rule
    val flap = FlapServerRule()

    @Before
    fun setUp() {
        FlipboardManager.instance.resetUser()
        // commit writes synchronously, so the uid is stored before any test builds a request.
        userSettings.edit().putString(User.UID_KEY, "1234").commit()
    }

    @Test
    fun uidInterceptorPutsTheUserIdInThePathAndKeepsACallersUserid() {
        val sent = mutableListOf<Request>()
        // Interceptors run in the order they are added, so the second one sees the rewritten
        // request. It records that request and answers 200 with an empty body without going to the
        // network.
        val client = OkHttpClient.Builder().addInterceptor(FlapApiClient.UserIdInterceptor()).addInterceptor(Interceptor { chain ->
            sent += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body("".toResponseBody()).build()
        }).build()
        // Closing each response releases its body.
        client.newCall(Request.Builder().url("http://localhost/{uid}/feed").build()).execute().close()
        client.newCall(Request.Builder().url("http://localhost/v1/social/like/{uid}?userid=77").build()).execute().close()

        // The {uid} segment becomes 1234, and userid and udid query parameters are added.
        assertEquals(listOf("1234", "feed"), sent[0].url.pathSegments)
        assertEquals("1234", sent[0].url.queryParameter("userid"))
        assertEquals(FlipboardManager.instance.udid, sent[0].url.queryParameter("udid"))
        // When the caller already passed userid=77, that value fills {uid} and stays the only
        // userid, instead of 1234.
        assertEquals(listOf("v1", "social", "like", "77"), sent[1].url.pathSegments)
        assertEquals(listOf("77"), sent[1].url.queryParameterValues("userid"))
    }

    @Test
    fun boardsFromTheServerLoadIntoTheUsersSections() {
        val boards = FlapApiClient().fetchBoards().blockingFirst()

        assertEquals(listOf("My Tech"), boards.results.map { it.title })
        // Fetching boards also registers board/1 among the user's sections, along with its root
        // topic.
        assertEquals("topic/technology", FlipboardManager.instance.user.getSectionById("board/1", null, null, null, null, false).meta.rootTopic)
    }

    @Test
    fun sectionFeedLoadsIntoSectionAndFeedItems() {
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        // The load finishes asynchronously, so the items are awaited before being read.
        SectionLoader.load(section, false, false)
        idleUntil { section.getItems().isNotEmpty() }

        val items: List<FeedItem> = section.getItems()
        assertEquals(listOf("t1", "t2", "t3"), items.map { it.id })
        assertEquals("oid-t1", items[0].socialActivityId)
        // The third item is a link to another section, topic/science, not a story.
        assertTrue(items[2].isSection)
        assertEquals("topic/science", items[2].section!!.remoteid)
    }

    @Test
    fun likeIsKeptAndARefusedLikeIsTakenBack() {
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        val item = FeedItem()
        // Liking a known social id marks the local item liked.
        FlapApiClient().likeItem(item, section, "oid-t1", true, "feed", false).blockingFirst()
        assertTrue(item.isLiked)

        val unknown = FeedItem()
        val error = runCatching { FlapApiClient().likeItem(unknown, section, "oid-none", true, "feed", false).blockingFirst() }.exceptionOrNull()
        // The server refuses an unknown id; the failure arrives wrapped, with an IOException as
        // its cause, and the item is not left liked.
        assertTrue(error?.cause is IOException)
        assertFalse(unknown.isLiked)
    }

    @Test
    fun submittedUsageEventReachesTheServer() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.nav_from, "home").submit()
        idleUntil { flap.server.usageEvents.isNotEmpty() }
        // The event reaches the server as JSON holding category, action and the data map.
        assertEquals(listOf("""{"event_category":"general","event_action":"enter","data":{"nav_from":"home"}}"""), flap.server.usageEvents)
    }

    @Test
    fun userStateSavesAtItsRevisionAndLoadsBack() {
        val client = FlapApiClient()
        val state = client.getFlapService().getUserState(null).blockingFirst()
        assertEquals(0, state.revision)
        state.state.data!!.addProperty("lastSection", "topic/science")

        // Saving at revision 0 succeeds and the server moves the state to revision 1.
        val saved = client.saveUserState(state).blockingFirst()
        assertEquals(1, saved.revision)
        val loaded = client.getFlapService().getUserState(null).blockingFirst()
        assertEquals("topic/science", loaded.state.data!!.get("lastSection").asString)
        // Saving the same state object a second time is refused.
        assertFalse(client.saveUserState(state).blockingFirst().success)
    }
}
