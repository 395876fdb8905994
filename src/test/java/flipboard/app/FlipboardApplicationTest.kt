/*
 * Checks what FlipboardApplication sets up at start under Robolectric: the manager singleton and
 * its context, the OMID and view holder setup, config.json fetched through the flap server rule,
 * and the new-task flag on activities started from the application. It also checks that a saved
 * locale override changes a freshly attached application but not the running one. Finally, it
 * checks that a screen gets its manager injected while process visibility reaches
 * BaseContentFragment through the startup provider.
 */
package flipboard.app

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.ads.OmidAds
import flipboard.core.R
import flapserver.FlapServerRule
import flipboard.service.FlipboardManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.PrefsUtil
import torrilia.BaseContentFragment
import torrilia.BaseViewHolder
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class FlipboardApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()
    @get:Rule
    val flap = FlapServerRule()

    /**
     * A minimal screen whose only view shows app_name, so resolved strings and the theme can be
     * read through it.
     */
    class Screen : FlipboardActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(TextView(this).apply { id = android.R.id.text1; setText(R.string.app_name) })
        }
    }

    @Test
    fun startsWithEveryStepAndGuardsActivityStarts() {
        assertSame(app, FlipboardManager.instance.context)
        assertEquals("1.0", FlipboardManager.instance.appVersion)
        assertTrue(OmidAds.isOmidActive)
        assertTrue(BaseViewHolder.isInitialized)
        // config.json comes from the flap server that the setting points at
        val configFile = FlipboardManager.instance.getRemoteResource("config.json")
        // The fetch runs in the background, so the main thread idles until the file is on disk.
        idleUntil { configFile.file.exists() }
        assertTrue(String(configFile.readLocalBytes()).startsWith("""{"refetchSectionsAndConfigJSONBackgroundDuration":3600,"""))

        app.startActivity(Intent(app, Screen::class.java))
        val started = shadowOf(app).nextStartedActivity
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, and the
        // application is expected to add it.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun savedLocaleOverrideIsApplied() {
        PrefsUtil.get(app, PrefsUtil.Name.flipboard_settings).edit().putString("locale_override", "fr_FR").commit()
        // A new, unattached application; attachBaseContext is protected, so it is called by
        // reflection to run the locale logic on this instance alone.
        val fresh = FlipboardApplication()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }
            .invoke(fresh, app.baseContext)
        assertEquals(Locale.FRANCE, fresh.resources.configuration.locales[0])
        // The running app keeps its own locale, so the override takes effect only when a context
        // is attached.
        assertNotEquals(Locale.FRANCE, app.resources.configuration.locales[0])
    }

    @Test
    fun screenInjectsThroughAppComponentAndProcessNoticesReachContentFragment() {
        // the device starts the library's startup provider (and so the process lifecycle) with the app
        Robolectric.setupContentProvider(InitializationProvider::class.java, "flipboard.core.androidx-startup")
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        val activity = controller.get()
        assertSame(FlipboardManager.instance, activity.flipboardManager)
        assertEquals("Flipboard", activity.findViewById<TextView>(android.R.id.text1).text.toString())
        assertTrue(activity.theme.resolveAttribute(com.google.android.material.R.attr.isMaterialTheme, TypedValue(), true))
        // The core and UI core R classes must give app_name the same id.
        assertEquals(com.flipboard.ui.core.R.string.app_name, R.string.app_name)
        assertTrue(BaseContentFragment.isAppVisible)

        controller.pause().stop()
        // The hidden state is seen only after the looper has run for a second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertFalse(BaseContentFragment.isAppVisible)
        // Going to the background stores when the app was hidden.
        assertTrue(PrefsUtil.get(app, PrefsUtil.Name.flipboard_settings).getLong("app_hidden_time", 0) > 0)
        controller.destroy()
    }
}
