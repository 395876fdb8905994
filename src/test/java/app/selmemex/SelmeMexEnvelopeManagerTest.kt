/*
 * Checks that the envelope id observed from SelmeMexEnvelopeManager follows the signed-in account.
 * It must be empty before sign-in, 43 characters once an email is set, cached in user settings,
 * different for another email, and the same again when an earlier email returns. The startup
 * provider is set up before each test, so the SDK initialises through androidx startup.
 */
package app.selmemex

import androidx.startup.InitializationProvider
import flapserver.FlapServerRule
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.userSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelmeMexEnvelopeManagerTest {
    @get:Rule
    val flap = FlapServerRule()

    @Before
    fun startSdkWithTheApp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "flipboard.core.androidx-startup")
    }

    private fun signIn(email: String) = FlipboardManager.instance.user.setAccount(Account("flipboard", email))

    private fun envelopeId() = SelmeMexEnvelopeManager.observeEnvelopeId().blockingFirst()

    @Test
    fun envelopeIdOfTheSignedInEmailIsCachedAndEachAccountGetsItsOwn() {
        assertEquals("", envelopeId())

        // The leading space and capitals here, matched later by the plain lowercase form, show
        // that the id comes out the same as for the trimmed, lowercased email.
        signIn(" Reader@Example.com")
        val first = envelopeId()
        assertEquals(43, first.length)
        assertEquals(first, userSettings.getString("selmemex_envelope_id", null))
        assertEquals(first, envelopeId())

        signIn("second@example.com")
        val second = envelopeId()
        assertNotEquals("", second)
        assertNotEquals(first, second)

        signIn("reader@example.com")
        assertEquals(first, envelopeId())
    }
}
