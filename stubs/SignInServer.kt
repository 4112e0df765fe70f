// Stand-in for the real OpenID-style sign-in server, which can't be had here. Used by the tests and
// HostExample only: it listens on a free loopback port and answers just the paths the SDK calls,
// issuing a new code and new tokens per request.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import telvovo.services.NetworkConfiguration
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInServer : AutoCloseable {

    private class Issued(val username: String, val refreshToken: String, val expiresIn: Long)

    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, Issued>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://localhost:${server.address.port}"

    init {
        // The sign-in page: a user name sent to it is sent back to redirect_uri with a new code
        server.createContext("/protocol/openid-connect/auth") { exchange ->
            val params = params(exchange)
            // Any user name is signed in with no password here, unlike a real sign-in page, which
            // checks credentials.
            val username = params["username"]
            if (username == null) {
                answer(exchange, 200, "<form method=\"post\"><input name=\"username\"><button>Sign in</button></form>")
            } else {
                val code = UUID.randomUUID().toString()
                codes[code] = username
                val redirectUri = params["redirect_uri"].orEmpty()
                val separator = if ('?' in redirectUri) "&" else "?"
                exchange.responseHeaders.add("Location", "$redirectUri${separator}code=$code&session_state=${UUID.randomUUID()}")
                answer(exchange, 302, null)
            }
        }
        server.createContext("/protocol/openid-connect/token") { exchange ->
            val username = params(exchange)["code"]?.let { codes.remove(it) }
            if (username == null) {
                answer(exchange, 400, Gson().toJson(mapOf("error" to "invalid_grant")))
            } else {
                val accessToken = UUID.randomUUID().toString()
                val issued = Issued(username, UUID.randomUUID().toString(), 300)
                tokens[accessToken] = issued
                answer(exchange, 200, Gson().toJson(mapOf(
                    "access_token" to accessToken, "refresh_token" to issued.refreshToken,
                    "token_type" to "Bearer", "expires_in" to issued.expiresIn
                )))
            }
        }
        server.createContext("/protocol/openid-connect/userinfo") { exchange ->
            val accessToken = bearer(exchange)
            // Tokens never lapse in this stub: expires_in is reported but never checked, while a
            // real server refuses an access token after it expires.
            val issued = tokens[accessToken]
            if (issued == null) {
                answer(exchange, 401, null)
            } else {
                answer(exchange, 200, Gson().toJson(mapOf(
                    "nickname" to issued.username, "access_token" to accessToken,
                    "refresh_token" to issued.refreshToken, "expires_in" to issued.expiresIn
                )))
            }
        }
        server.createContext(NetworkConfiguration.API_SUFFIX + "user/details") { exchange ->
            val issued = tokens[bearer(exchange)]
            if (issued == null) {
                answer(exchange, 401, null)
            } else {
                answer(exchange, 200, Gson().toJson(mapOf("username" to issued.username)))
            }
        }
        server.createContext("/protocol/openid-connect/revoke") { exchange ->
            params(exchange)["token"]?.let { tokens.remove(it) }
            answer(exchange, 200, null)
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }

    private fun bearer(exchange: HttpExchange): String =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    // The query's and the form body's fields
    private fun params(exchange: HttpExchange): Map<String, String> {
        val fields = listOfNotNull(exchange.requestURI.rawQuery, String(exchange.requestBody.readBytes()))
        return fields.flatMap { it.split("&") }.filter { '=' in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String?) {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }
}
