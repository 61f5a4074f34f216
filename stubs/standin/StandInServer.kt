// Stand-in for the remote server (MSL/API, licence and sign-in endpoints), on a free loopback port.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64

/**
 * - `msl`: the API/MSL endpoint, answers the JSON it is sent;
 * - `license`: the licence endpoint, always refuses: an error answer with internal code [LICENSE_REFUSED];
 * - `error/CODE`: an error answer with that internal code;
 * - anything else: the sign-in endpoint, a plain answer in the request layer's format whose body is what it was sent.
 * An error answer has HTTP status 400 and its internal code as its body.
 */
class StandInServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL, to be handed to the start as its one setting. */
    val baseUrl = URL("http", InetAddress.getLoopbackAddress().hostAddress, server.address.port, "/")

    init {
        server.createContext("/msl") { answer(it, 200, it.requestBody.readBytes()) }
        server.createContext("/license") { answer(it, 400, "$LICENSE_REFUSED".toByteArray()) }
        server.createContext("/error/") { answer(it, 400, it.requestURI.path.substringAfterLast('/').filter(Char::isDigit).toByteArray()) }
        server.createContext("/") {
            val sent = Base64.getEncoder().encodeToString(it.requestBody.readBytes())
            answer(it, 200, """[{"":"signin"},{"":{"":"$sent"}}]""".toByteArray())
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val LICENSE_REFUSED = 207007
    }
}
