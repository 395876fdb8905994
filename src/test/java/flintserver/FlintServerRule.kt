package flintserver

import flipboard.service.flipboardSettings
import org.junit.rules.ExternalResource

/**
 * Points the app's flint base URL setting at the ad server stand-in for a test. The ad client
 * keeps its first base URL for the whole run, so one stand-in serves every test, reset before each.
 */
class FlintServerRule : ExternalResource() {
    val server: FlintServer
        get() = shared

    override fun before() {
        shared.reset()
        flipboardSettings.edit().putString("pref_key_flint_base_url_override", shared.baseUrl).commit()
    }

    companion object {
        private val shared by lazy { FlintServer().start() }
    }
}
