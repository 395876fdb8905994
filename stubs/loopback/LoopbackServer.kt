// Stand-in support: the HTTP server, on loopback only, that each server stand-in in stubs/ runs on.
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

abstract class LoopbackServer<T : LoopbackServer<T>>(port: Int, private val context: String = "/") {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    @Suppress("UNCHECKED_CAST")
    fun start(): T {
        server.createContext(context) { exchange -> exchange.use { serve(it) } }
        server.start()
        return this as T
    }

    fun stop() = server.stop(0)

    protected abstract fun serve(exchange: HttpExchange)
}
