// Stand-in for the school's policy server (the real one commands many devices and is not rebuilt):
// on 127.0.0.1, GET /api/firewall/policy with a bearer token answers the given policy file;
// without a token 401, any other path 404.
package cloud.bratetor.schoolmaster.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class PolicyServer(private val policyFile: File, port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            val (code, body) = when {
                exchange.requestURI.path != "/api/firewall/policy" -> 404 to "not found"
                !auth.startsWith("Bearer ") || auth.length == 7 -> 401 to "unauthorized"
                else -> 200 to policyFile.readText()
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
