package flintserver

import flipboard.service.flipboardSettings
import org.junit.rules.ExternalResource

/** Starts the ad server stand-in for a test and points the app's flint base URL setting at it. */
class FlintServerRule : ExternalResource() {
    lateinit var server: FlintServer

    override fun before() {
        server = FlintServer().start()
        flipboardSettings.edit().putString("pref_key_flint_base_url_override", server.baseUrl).commit()
    }

    override fun after() = server.stop()
}
