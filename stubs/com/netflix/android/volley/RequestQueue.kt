// Stand-in for the maker's volley fork: the request queue and its dispatcher threads.
package com.netflix.android.volley

import config.RequestDispatcherFactory
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class RequestQueue(
    @JvmField val f: Cache,
    @JvmField val g: Network,
    @JvmField val h: ExecutorDelivery,
    @JvmField val k: RequestDispatcherFactory,
) {
    /** The cache queue. */
    @JvmField val d: BlockingQueue<Request<*>> = LinkedBlockingQueue()
    /** The network queue. */
    @JvmField val e: BlockingQueue<Request<*>> = LinkedBlockingQueue()
    /** The network dispatchers. */
    @JvmField val i = arrayOfNulls<NetworkDispatcher>(4)
    /** The cache dispatcher. */
    @JvmField var j: CacheDispatcher? = null
    /** The dispatcher threads' name prefix. */
    @JvmField var l: String? = null

    /** Adds a request: it goes through the cache to the network. */
    fun a(request: Request<*>): Request<*> {
        d.add(request)
        return request
    }
}

/** Looks each request up in the cache and hands the misses to the network queue. */
class CacheDispatcher(
    private val cacheQueue: BlockingQueue<Request<*>>,
    private val networkQueue: BlockingQueue<Request<*>>,
    private val cache: Cache,
    private val delivery: ExecutorDelivery,
) : Thread() {
    /** Set to quit. */
    @JvmField @Volatile var e = false

    init { isDaemon = true }

    override fun run() {
        while (true) {
            val request = try { cacheQueue.take() } catch (ie: InterruptedException) { if (e) return else continue }
            val cached = request.url?.let { cache.get(it) }
            if (cached != null) delivery.postResponse(request, cached) else networkQueue.add(request)
        }
    }
}

/** Performs each request of the network queue and delivers its answer or error. */
class NetworkDispatcher(
    private val queue: BlockingQueue<Request<*>>,
    private val network: Network,
    private val cache: Cache,
    private val delivery: ExecutorDelivery,
) : Thread() {
    @Volatile private var quit = false

    init { isDaemon = true }

    /** Quits. */
    fun a() {
        quit = true
        interrupt()
    }

    override fun run() {
        while (true) {
            val request = try { queue.take() } catch (ie: InterruptedException) { if (quit) return else continue }
            try {
                val response = network.performRequest(request)
                if (response.statusCode in 200..299) delivery.postResponse(request, response.data)
                else delivery.postError(request, VolleyError(response))
            } catch (ex: Exception) {
                delivery.postError(request, VolleyError(null, ex))
            }
        }
    }
}
