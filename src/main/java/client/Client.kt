/*
 * Builds and sends message requests. A ClientContext turns a body into a query with a timeout. Its
 * executor then runs each query on a pooled daemon thread against a connection that the request
 * context opens. The exchange writes the body, reads the status code, and wraps the stream under a
 * plain header below 400 or an error header from 400 up. The small classes at the end hold a
 * pending future, a parsed answer and an error state along that path.
 */
package client

import app.request.RequestContext
import app.request.ResponseHeaderHandler
import callback.RequestCallback
import core.MessageContext
import drm.license.LicenseManager
import env.Environment
import message.ErrorResponseHeader
import message.MessageHeader
import message.MessageResult
import message.MessageStream
import msl.serial.RecordBuilder
import query.RequestQuery
import store.PropertyStore
import java.io.IOException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a request is sent with: the app's environment, the licence manager and the message executor. */
open class ClientContext(@JvmField val environment: Environment, @JvmField val manager: LicenseManager) {
    @JvmField val headerHandler = ResponseHeaderHandler()
    @JvmField val executor = MessageExecutor()
    @JvmField val overrides = PropertyStore()
    @JvmField var credentials: Any? = null
    @JvmField val messageContext = MessageContext()

    fun getManager(): LicenseManager = manager

    /**
     * The key is resolved relative to the endpoint. With endpoint path /api/v1 and key msg, the
     * result's path is /api/msg; with /api/v1/ it is /api/v1/msg.
     */
    fun buildUrl(key: String, endpoint: String): URL = URL(URL(endpoint), key)

    fun buildRequest(body: ByteArray, payload: String?, callback: RequestCallback?, longRequest: Boolean, flag: Boolean): RequestQuery =
        RecordBuilder().context(this).body(body).headerHandler(headerHandler).timeout(if (longRequest) 120000 else 60000).build()
}

/** Does the exchange: sends the query's body through the request context's connection and reads the answer. */
class MessageExecutor {
    /**
     * The threads are daemons, so idle pool threads never keep the JVM from exiting. The cached
     * pool adds a thread whenever all its threads are busy.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /**
     * Returns at once. An IOException from the exchange surfaces from Future.get wrapped in an
     * ExecutionException.
     */
    fun submit(messageContext: MessageContext?, query: RequestQuery, requestContext: RequestContext): Future<MessageResult> =
        pool.submit(Callable {
            try {
                exchange(query, requestContext)
            } catch (e: IOException) {
                // Only a query marked for retry gets one second attempt; a failure on that attempt
                // propagates as is.
                if (!query.retry) throw e
                exchange(query, requestContext)
            }
        })

    private fun exchange(query: RequestQuery, requestContext: RequestContext): MessageResult {
        // This is called on each attempt, so a retry asks the request context for a connection
        // again.
        val connection = requestContext.openConnection()
        connection.setTimeout(query.timeout)
        // Only a query with a body writes one; use closes the output stream before the response
        // code is read.
        query.body?.let { body -> connection.outputStream.use { it.write(body) } }
        val code = connection.responseCode
        val stream = connection.inputStream
        // Below 400 the stream is passed on unread. From 400 up, the whole error body is read and
        // must trim to an integer: a body of "1234\n" gives 1234, while non-numeric text throws an
        // IOException naming the status. The stream passed on is then already read to its end.
        val header = if (code < 400) MessageHeader() else
            ErrorResponseHeader(ErrorResponseHeader.ResponseCode.of(code), String(stream.readBytes()).trim().toIntOrNull() ?: throw IOException("HTTP $code"))
        return MessageResult(MessageStream(header, stream))
    }
}

class PendingTask {
    @JvmField var future: Future<MessageResult>? = null
    @JvmField var requestContext: RequestContext? = null
}

class ParsedResponse(@JvmField val root: String?, @JvmField val headers: Map<*, *>, @JvmField val status: Int, @JvmField val data: ByteArray?)

class ErrorInfo(@JvmField val error: Throwable, @JvmField val offline: Boolean)

class RequestState {
    @JvmField var error: ErrorInfo? = null
}
