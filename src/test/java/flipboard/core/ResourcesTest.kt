package flipboard.core

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    class Screen : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(R.style.Theme_Flipboard)
            super.onCreate(savedInstanceState)
            setContentView(TextView(this).apply { id = android.R.id.text1; setText(R.string.app_name) })
        }
    }

    @Test
    fun screenShowsStringUnderAppTheme() {
        Robolectric.buildActivity(Screen::class.java).setup().use { controller ->
            val activity = controller.get()
            assertEquals("Flipboard", activity.findViewById<TextView>(android.R.id.text1).text.toString())
            assertNotNull(activity.supportActionBar)
            assertEquals(com.flipboard.ui.core.R.string.app_name, R.string.app_name)
        }
    }
}
