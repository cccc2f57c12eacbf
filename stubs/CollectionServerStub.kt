// Stand-in for the event collection server, which is outside this project: it listens on
// 127.0.0.1 and hands the body of each record POSTed to it to whoever started it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * 事件收集服务（替身）
 */
class CollectionServerStub(private val onRecord: (String) -> Unit) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The URL that records are POSTed to. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/events"

    fun start(): CollectionServerStub {
        server.createContext("/events") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            onRecord(body)
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}
