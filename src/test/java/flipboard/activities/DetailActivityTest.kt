/*
 * Tests the item detail screen against the server that FlapServerRule runs. That rule is chained
 * outside the empty Compose rule, so the server outlives any Compose screen a test opens. open()
 * loads the design topic section, waits for its items, and starts DetailActivity with the section
 * id and an item id. Tests then tap the action bar, overflow sheets and dialogs. They check what
 * the server recorded, which activity was started next, or what the screen shows.
 * MediaStoreProvider takes the media authority so that image saves can be compared byte for byte.
 * boostD3() walks the Compose composer up to a magazine pick for the Mastodon tests.
 */
package flipboard.activities

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import android.app.NotificationManager
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.waitForText
import commentary.CommentTab
import flapserver.FlapServerRule
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.history.ViewHistory
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.util.ImageSaver
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import testing.idleUntil
import testing.signInSeedReader
import testing.viewWithText

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    /**
     * Neither field is a rule by itself; only the chain below is registered, and the chain fixes
     * the order in which they run.
     */
    private val flap = FlapServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * The outer rule starts first and stops last, so the server is up for the whole life of the
     * Compose rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(flap).around(compose)

    /** The device's media store, which Robolectric lacks: rows of values, each with a file for its bytes. */
    class MediaStoreProvider : ContentProvider() {
        // Each insert appends one copy of its values; a row's position, counting from 1, is the
        // last segment of the Uri returned for it.
        val rows = mutableListOf<ContentValues>()

        // Keeps each row's bytes in the cache directory, named after the Uri's last segment, so
        // ".../images/media/1" maps to "media-1".
        fun file(uri: Uri) = File(context!!.cacheDir, "media-" + uri.lastPathSegment)

        // Copies the values so later changes by the caller leave the stored row alone, then
        // appends the new row count to the Uri. The first insert returns ".../1".
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows += ContentValues(values)
            return Uri.withAppendedPath(uri, rows.size.toString())
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Turns the 1-based segment back into a list index and merges the new values into that
            // row. A segment that is not a number, or is out of range, throws. The reported count
            // is always 1.
            rows[uri.lastPathSegment!!.toInt() - 1].putAll(values)
            return 1
        }

        // Creates the backing file on first open so it exists whatever mode is asked for; the mode
        // string is parsed into ParcelFileDescriptor flags.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri).apply { if (!exists()) createNewFile() }, ParcelFileDescriptor.parseMode(mode))

        override fun onCreate() = true
        // Queries and type lookups answer null, and delete reports zero rows.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    private fun designSection(): Section {
        val section = FlipboardManager.instance.user.getSectionById("topic/design", "topic", "Design", "flipboard", null, false)
        // The items that the tests open come from this feed load, so the helper waits until the
        // section holds items before returning it.
        SectionLoader.load(section, false, false)
        idleUntil { section.getItems().isNotEmpty() }
        return section
    }

    /** Opens the item of the section the way a feed does: the section and the item in the intent. */
    private fun open(itemId: String): DetailActivity {
        // The section is loaded before the intent is built, so the id it carries names a section
        // that already holds the item.
        val intent = Intent(ApplicationProvider.getApplicationContext(), DetailActivity::class.java)
            .putExtra("sid", designSection().sectionId).putExtra("extra_current_item", itemId).putExtra("flipboard_nav_from", "feed")
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    /** Taps the row showing [text] in the dialog or sheet on top. */
    private fun tapInLatestDialog(text: String) {
        // Searches the whole view tree of the dialog on top for the text. The !! fails the test
        // when no such row is shown.
        val row = ShadowDialog.getLatestDialog().window!!.decorView.viewWithText(text)!!
        val list = row.parent as? ListView
        // A ListView row is clicked through performItemClick so that the list's item listener
        // fires. Otherwise the row's parent takes the click if it has a listener, and the row
        // itself takes it if not.
        if (list != null) list.performItemClick(row, list.getPositionForView(row), 0) else ((row.parent as View).takeIf { it.hasOnClickListeners() } ?: row).performClick()
        // Drains the main looper so the dialog's reaction to the tap has run before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun articleOpensWithItsPageFromTheStandIn() {
        val activity = open("d1")
        val webView = activity.findViewById<FLWebView>(R.id.detail_content_container_web)
        assertEquals(View.VISIBLE, webView.visibility)
        // The shadow records the last URL handed to the web view, and the server serves the item's
        // article page under its base URL.
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals(flap.server.baseUrl + "v1/articles/quiet-rooms", url)
        // the web engine's part, which Robolectric does not play: fetch the page, then report it loaded
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()
        assertTrue(page.contains("Rooms with less in them"))
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // After onPageFinished the source line shows the host of the loaded page; the server
        // listens on the loopback address.
        assertEquals("127.0.0.1", activity.findViewById<TextView>(R.id.detail_source_domain).text.toString())
        assertTrue(activity.findViewById<View>(R.id.detail_action_reader_mode).isEnabled)
        // Opening the item puts it first in the view history.
        assertEquals("d1", ViewHistory.items.first().id)

        // reader mode loads the stand-in's reader view of the page
        activity.findViewById<View>(R.id.detail_action_reader_mode).performClick()
        // Reader mode loads the server's reader endpoint with the page's URL as a query parameter,
        // so only the prefix is checked.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(flap.server.baseUrl + "v1/content/reader?url="))
    }

    @Test
    fun withoutANetworkTheScreenClosesWithANote() {
        val connectivity = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)
        // A null active network makes the device look offline before the activity is built.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = open("d1")
        assertTrue(activity.isFinishing)
        // The note is read from the text view inside the toast's view.
        assertEquals(activity.getString(R.string.network_not_available), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun imageItemOpensTheImageAndSavesItToTheMediaStore() {
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val activity = open("d2")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.detail_content_container_image).visibility)
        // An image item shows the image container and hides reader mode.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.detail_action_reader_mode).visibility)

        activity.findViewById<View>(R.id.detail_action_overflow).performClick()
        tapInLatestDialog(activity.getString(R.string.save_image_to_device))
        // The save first inserts one row and later sets is_pending to 0, so waiting for both waits
        // for the whole save and not only the insert.
        idleUntil { media.rows.size == 1 && media.rows[0].getAsInteger("is_pending") == 0 }
        val png = File("stubs/flapserver/media/thumb1.png").readBytes()
        // Row 1 of the images table maps to the "media-1" file through file(), and its bytes must
        // equal the image file the server serves.
        assertArrayEquals(png, media.file(Uri.parse("content://media/external_primary/images/media/1")).readBytes())
        // Only the start of the title is fixed: a name and a dash. The rest is not checked.
        assertTrue(media.rows[0].getAsString("title").startsWith("Harbour at dawn-"))
        // the notification offers to view and share it
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The save posts exactly one notification, and single() fails if there are none or
        // several; that notification carries one action.
        assertEquals(1, notification.actions.size)
    }

    @Test
    fun saveWithThePermissionDeniedOffersTheSettings() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val activity = open("d2")
        val section = FlipboardManager.instance.user.getSectionById("topic/design")!!
        // Calls the saver directly with the item and its section. The test checks that it asks for
        // the storage write permission, and then answers that request itself.
        ImageSaver.saveImageWithPermission(activity, section.findItemById("d2")!!, section)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), request.requestedPermissions)
        // Answers the recorded request with -1, the platform's denied result, the way the system
        // reports a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idle()
        // The snackbar's text view has an id from the Material library, not the app's own
        // resources.
        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.save_image_permission_required), snackbarText.text.toString())
    }

    @Test
    fun flaggingAndShowingLessReachTheStandIn() {
        val activity = open("d1")
        val section = FlipboardManager.instance.user.getSectionById("topic/design")!!
        activity.findViewById<View>(R.id.detail_action_overflow).performClick()
        tapInLatestDialog(activity.getString(R.string.flag_inappropriate))
        // The confirmation is a DialogFragment tagged "flag", and its positive button sends the
        // flag.
        val confirm = activity.supportFragmentManager.findFragmentByTag("flag") as DialogFragment
        (confirm.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { flap.server.records("flags").isNotEmpty() }
        val flag = flap.server.records("flags").single()
        // Each recorded field is a JSON value whose toString keeps a string's quotes, so the
        // quotes are trimmed before comparing.
        assertEquals(listOf("oid-d1", "topic/design", "inappropriate"), listOf("oid", "section", "type").map { flag[it].toString().trim('"') })
        // Hiding the item can follow the server's reply, so the test waits for it.
        idleUntil { section.shouldHideItem(section.findItemById("d1")!!) }

        activity.findViewById<View>(R.id.detail_action_overflow).performClick()
        tapInLatestDialog(activity.getString(R.string.show_less_like_this))
        // The first choice opens a second menu; its row names the item's author through the
        // show_less_from_format string.
        tapInLatestDialog(activity.getString(R.string.show_less_from_format, "Ana Lind"))
        idleUntil { flap.server.records("negativePreferences").isNotEmpty() }
        val less = flap.server.records("negativePreferences").single()
        // The recorded preference names the author type, the author as the entity and the section
        // as the context.
        assertEquals(listOf("author", "Ana Lind", "topic/design"), listOf("type", "entity", "context").map { less[it].toString().trim('"') })
    }

    @Test
    fun theCommentButtonOpensTheItemsComments() {
        val activity = open("d1")
        // The comment button is found by its label text.
        activity.window.decorView.viewWithText(activity.getString(R.string.comment_button))!!.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, next.component!!.className)
        // The comments screen receives the item's id under "item_id_string".
        assertEquals("d1", next.getStringExtra("item_id_string"))
    }

    @Test
    fun holdingTheLikeButtonOpensTheCommentarySheetAtTheLikes() {
        // Two likes are recorded on the server for the item before the screen opens, so its like
        // label should show a count of 2.
        listOf("1001", "901").forEach { OkHttpClient().newCall(Request.Builder().url(flap.server.baseUrl + "v1/social/like/$it?oid=oid-d1").build()).execute().close() }
        val activity = open("d1")
        val like = activity.getString(R.string.like_button) + " 2"
        // The count arrives from the server after the screen opens, so the test waits for the
        // label with the count appended.
        idleUntil { activity.window.decorView.viewWithText(like) != null }
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(activity.window.decorView.viewWithText(like)!!.performLongClick())
        val sheet = shadowOf(activity).nextStartedActivity
        // The sheet intent carries the LIKES tab by its ordinal; -1 would mean the extra is
        // missing.
        assertEquals(CommentTab.LIKES.ordinal, sheet.getIntExtra("extra_commentary_display_type", -1))
        assertEquals("d1", sheet.getStringExtra("extra_item_id"))
        // Setting the bridge activity up with that intent must leave it running instead of
        // finishing at once.
        assertFalse(Robolectric.buildActivity(ComposeBridgeActivity::class.java, sheet).setup().get().isFinishing)
        // the sheet opens at the likes: the likers by name and username
        listOf("Rea Der", "Wri Ter", "@writer").forEach { compose.waitForText(it) }
    }

    @Test
    fun theFlipButtonOpensTheComposerForTheItemThenForThePageTheWebViewMovedTo() {
        // The flip goes to the composer, which needs a signed-in reader.
        signInSeedReader()
        val activity = open("d1")
        // a flipboard item's bar has neither repost nor boost
        listOf(R.string.repost_button, R.string.boost_button).forEach { assertEquals(View.GONE, activity.window.decorView.viewWithText(activity.getString(it))!!.visibility) }
        val flip = activity.window.decorView.viewWithText(activity.getString(R.string.flip_button))!!
        flip.performClick()
        val forItem = shadowOf(activity).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, forItem.component!!.className)
        // For the item itself, the composer gets the article link and "flipboard" as the target
        // service.
        assertEquals(listOf(flap.server.baseUrl + "v1/articles/quiet-rooms", "flipboard"), listOf("referenceLink", "targetServiceId").map { forItem.getStringExtra(it) })

        val webView = activity.findViewById<FLWebView>(R.id.detail_content_container_web)
        // Reports a page start to the web view's client, as if the reader had followed a link. The
        // next flip then shares that page's URL as EXTRA_TEXT instead of the item's link.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://example.com/rockets", null)
        flip.performClick()
        assertEquals("https://example.com/rockets", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Boosts the mastodon item d3 with a caption through the composer's steps; the composer, closed or not. */
    private fun boostD3(): ComposeBridgeActivity {
        // Clears earlier toasts, so the toast checked in the wait below comes from this boost.
        ShadowToast.reset()
        val activity = open("d3")
        // For the Mastodon item repost stays hidden and boost is offered.
        assertEquals(View.GONE, activity.window.decorView.viewWithText(activity.getString(R.string.repost_button))!!.visibility)
        activity.window.decorView.viewWithText(activity.getString(R.string.boost_button))!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(flap.server.baseUrl + "v1/articles/quiet-rooms", "mastodon"), listOf("referenceLink", "targetServiceId").map { intent.getStringExtra(it) })
        // Robolectric only records the started intent, so the composer is built from it by hand.
        val composer = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        compose.waitForText("Add a caption")
        compose.onNodeWithText("Add a caption").performClick()
        // The caption field is the node that accepts text input and still shows the placeholder
        // text.
        compose.onNode(hasSetTextAction() and hasText("Add a caption")).performTextInput("Worth a read")
        compose.onNodeWithText("Done").performClick()
        compose.waitForText("WEEKEND READS")
        // picking a magazine also reloads the picker's lists; the test waits for that too, so no request outlives the server
        val lastListLoad = { FlipboardManager.instance.httpManager.requestLog.list.lastOrNull { "contributorid=" in it.url } }
        // Keeps the last list request logged before the pick, so the wait below can tell when a
        // new one appears.
        val before = lastListLoad()
        compose.onNodeWithText("WEEKEND READS").performClick()
        // Waits until the composer has either finished, after a successful post, or shown a toast,
        // after a refusal. It also waits until the log's last list request differs from the one
        // kept above. The !== comparison compares log entries by identity, so a new request to the
        // same URL still counts.
        idleUntil { compose.waitForIdle(); (composer.isFinishing || ShadowToast.getLatestToast() != null) && lastListLoad() !== before }
        return composer
    }

    @Test
    fun aMastodonItemsBoostPostsToTheReadersMastodonAccountAndIsRefusedWithoutOne() {
        signInSeedReader()
        // The seeded reader has no Mastodon account, so the boost is refused: the composer stays
        // open, a generic error toast shows and no post is recorded.
        val refused = boostD3()
        assertFalse(refused.isFinishing)
        assertEquals(refused.getString(R.string.flip_error_generic), ShadowToast.getTextOfLatestToast())
        assertTrue(flap.server.records("posts").isEmpty())

        // the writer has a mastodon account
        FlipboardManager.instance.signIn(FlipboardManager.instance.flapClient.getFlapService().login("writer", "writersecret", null).blockingFirst(), false)
        assertTrue(boostD3().isFinishing)
        val post = flap.server.records("posts").single()
        // The one recorded post names the writer's user id, the mastodon service, the caption and
        // the item's oid.
        assertEquals(listOf("901", "mastodon", "Worth a read", "oid-d3"), listOf("userid", "service", "text", "oid").map { post[it].toString().trim('"') })
    }
}
