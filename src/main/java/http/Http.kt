package http

import android.content.Context
import app.request.TrackedRequest
import com.netflix.android.volley.Request
import com.netflix.android.volley.toolbox.HttpStack
import config.ClientConfig
import java.net.HttpURLConnection
import java.net.URL

interface HttpClient

class DefaultHttpClient : HttpClient

/** One HTTP exchange: its connection, with the given header fields set. */
class HttpRequest(url: String, headers: Map<*, *>?, @JvmField val body: Any?) : TrackedRequest {
    @JvmField val connection = URL(url).openConnection() as HttpURLConnection

    init {
        headers?.forEach { (name, value) -> connection.setRequestProperty("$name", "$value") }
    }
}

/** Performs a volley request over HttpURLConnection, with the client config's timeout unless the request has its own. */
class NetflixHttpStack(private val context: Context, private val clientConfig: ClientConfig) : HttpStack {
    override fun performRequest(request: Request<*>): HttpURLConnection {
        val connection = HttpRequest(request.url!!, null, request.body).connection
        val timeout = request.l?.timeoutMs ?: clientConfig.timeoutMs
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        request.body?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        return connection
    }
}
