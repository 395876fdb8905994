package flapserver

import flipboard.service.ServerUrls
import flipboard.service.flipboardSettings
import org.junit.rules.ExternalResource

/** Starts the flap stand-in for a test and points the app's base-URL setting at it. */
class FlapServerRule : ExternalResource() {
    lateinit var server: FlapServer

    override fun before() {
        server = FlapServer().start()
        flipboardSettings.edit().putString(ServerUrls.FLAP_BASE_URL_KEY, server.baseUrl).commit()
    }

    override fun after() = server.stop()
}
