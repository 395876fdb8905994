package dealsserver

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/** Starts the deals endpoint stand-in for a test and points the identity SDK's setting at it. */
class DealsServerRule : ExternalResource() {
    lateinit var server: DealsServer

    override fun before() {
        server = DealsServer().start()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("selmemex_ats", Context.MODE_PRIVATE)
            .edit().putString("deals_base_url", server.baseUrl).commit()
    }

    override fun after() = server.stop()
}
