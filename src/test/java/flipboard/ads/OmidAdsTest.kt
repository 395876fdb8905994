/*
 * Checks OmidAds. Initializing turns it on without reporting errors, and a native session is built
 * around the given view with one default verification script. HTML gets a script put into its
 * head, and the music volume ratio follows the audio manager. Here initialize runs before
 * createNativeSession.
 */
package flipboard.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmidAdsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun initializeActivatesAndSessionsCarryDefaultVerificationAndScript() {
        val errors = mutableListOf<Throwable>()
        // The lambda receives any error that initialization reports; none is expected.
        OmidAds.initialize(app, "1.0", true) { error, _ -> errors.add(error) }
        assertTrue(OmidAds.isOmidActive)
        assertTrue(errors.isEmpty())

        val view = View(app)
        // An empty list is passed, yet one verification script comes back: the default one.
        val session = OmidAds.createNativeSession(view, app, emptyList(), false)
        assertSame(view, session.adView)
        val scripts = session.adSessionContext.verificationScriptResources
        assertEquals(1, scripts.size)
        assertTrue(scripts[0].resourceUrl.toString().endsWith("omid-validation-verification-script-v1-PAGEFOLD-03212022.js"))

        // The script is placed right after the opening head tag, and the rest of the page is kept
        // as it was.
        val html = OmidAds.injectOmidIntoHtml(app, "<html><head></head><body>ad</body></html>")
        assertTrue(html, html.startsWith("<html><head><script type=\"text/javascript\">/* Placeholder: stands for the OM SDK service script"))
        assertTrue(html, html.endsWith("</script></head><body>ad</body></html>"))
    }

    @Test
    fun musicVolumeRatioIsVolumeOverMax() {
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A maximum of 15 and a volume of 7 give 7 / 15, about 0.467; a volume of 0 gives exactly
        // 0.
        shadowOf(audioManager).setStreamMaxVolume(15)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        assertEquals(7f / 15f, OmidAds.getMusicVolumeRatio(app), 0.0001f)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        assertEquals(0f, OmidAds.getMusicVolumeRatio(app), 0f)
    }
}
