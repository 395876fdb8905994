package flipboard.service

import flipboard.model.FeedItem
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FlapApiClientTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        flipboardSettings.edit().putString(ServerUrls.FLAP_BASE_URL_KEY, server.url("/").toString()).commit()
        FlipboardManager.instance.resetUser()
        userSettings.edit().putString(User.UID_KEY, "1234").commit()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun uidInterceptorPutsTheUserIdInThePathAndKeepsACallersUserid() {
        val client = OkHttpClient.Builder().addInterceptor(FlapApiClient.UserIdInterceptor()).build()
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        client.newCall(Request.Builder().url(server.url("/").newBuilder().addPathSegment("{uid}").addPathSegment("feed").build()).build()).execute().close()
        client.newCall(Request.Builder().url(server.url("/v1/social/like/{uid}?userid=77")).build()).execute().close()

        val first = server.takeRequest().requestUrl!!
        assertEquals(listOf("1234", "feed"), first.pathSegments)
        assertEquals("1234", first.queryParameter("userid"))
        assertEquals(FlipboardManager.instance.udid, first.queryParameter("udid"))
        val second = server.takeRequest().requestUrl!!
        assertEquals(listOf("v1", "social", "like", "77"), second.pathSegments)
        assertEquals(listOf("77"), second.queryParameterValues("userid"))
    }

    @Test
    fun boardsLoadIntoTheUsersSections() {
        server.enqueue(MockResponse().setBody("""{"success":true,"results":[
            {"remoteid":"board/1","boardId":"b1","feedType":"board","title":"Cats","service":"flipboard","rootTopic":{"remoteid":"topic/cats"}},
            {"remoteid":"board/2","boardId":"b2","title":"Mixed"}]}"""))

        val boards = FlapApiClient().fetchBoards().blockingFirst()

        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/v1/flipboard/boards/1234", request.requestUrl!!.encodedPath)
        assertEquals(2, boards.results.size)
        val user = FlipboardManager.instance.user
        assertEquals("topic/cats", user.getSectionById("board/1", null, null, null, null, false).meta.rootTopic)
        assertEquals("no_root_topic-bag_board", user.getSectionById("board/2", null, null, null, null, false).meta.rootTopic)
    }

    @Test
    fun sectionFeedDecodesIntoFeedItems() {
        server.enqueue(MockResponse().setBody("""{"success":true,"items":[
            {"id":"i1","type":"post","service":"flipboard","sourceURL":"http://127.0.0.1/a","socialActivityId":"s1"},
            {"id":"i2","type":"section","section":{"remoteid":"topic/cats","title":"Cats"}}]}"""))

        val stream = FlapApiClient().fetchForYouRecommendations(3, 5).blockingFirst()

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/v1/users/updateFeed/1234", request.requestUrl!!.encodedPath)
        assertEquals("auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=5:topicMoreFollow.limit=3", request.requestUrl!!.queryParameter("sections"))
        val items: List<FeedItem> = stream.items!!
        assertEquals(listOf("i1", "i2"), items.map { it.id })
        assertEquals("s1", items[0].socialActivityId)
        assertFalse(items[0].isSection)
        assertTrue(items[1].isSection)
        assertEquals("topic/cats", items[1].section!!.remoteid)
    }

    @Test
    fun aRefusedLikeIsTakenBack() {
        server.enqueue(MockResponse().setBody("""{"success":false,"code":403,"errormessage":"not allowed"}"""))
        val item = FeedItem()
        val section = Section("topic/cats", "topic", "Cats", "flipboard", null, false)

        val error = runCatching { FlapApiClient().likeItem(item, section, "s1", true, "feed", false).blockingFirst() }.exceptionOrNull()

        assertEquals("/v1/social/like/1234", server.takeRequest().requestUrl!!.encodedPath)
        assertTrue(error?.cause is IOException)
        assertFalse(item.isLiked)
    }
}
