/*
 * Client settings and request plumbing: a timeout config defaulting to 10000 ms, a factory for
 * named network dispatchers of a volley request queue, client and app info, and server endpoints
 * whose mode is parsed from text.
 */
package config

import com.netflix.android.volley.Cache
import com.netflix.android.volley.ExecutorDelivery
import com.netflix.android.volley.Network
import com.netflix.android.volley.NetworkDispatcher
import com.netflix.android.volley.Request
import java.net.URL
import java.util.concurrent.BlockingQueue

interface ClientConfig {
    val timeoutMs: Int
}

class ClientConfigImpl(override val timeoutMs: Int = 10000) : ClientConfig

/** Makes the request queue's network dispatchers. */
class RequestDispatcherFactory {
    /**
     * Each dispatcher shares the queue, network, cache and delivery passed in; only the thread
     * name differs between them.
     */
    fun a(queue: BlockingQueue<Request<*>>, network: Network, cache: Cache, delivery: ExecutorDelivery, name: String) =
        NetworkDispatcher(queue, network, cache, delivery).apply { this.name = name }
}

class ClientInfo(@JvmField val version: String)

class AppSettings(private val clientInfo: ClientInfo = ClientInfo("1")) {
    fun getClientInfo() = clientInfo
}

/** A server endpoint: its URL, or else the mode and descriptor it is built from. */
class Endpoint(@JvmField var url: URL?, @JvmField val mode: String?, @JvmField val descriptor: Descriptor) {
    class Descriptor(val name: String)

    enum class Mode { PRODUCTION, STAGING, TEST, DEVELOPMENT }

    companion object {
        @JvmStatic
        fun resolveMode(mode: String?): Mode = Mode.entries.firstOrNull { it.name.equals(mode, ignoreCase = true) } ?: Mode.PRODUCTION
    }
}
