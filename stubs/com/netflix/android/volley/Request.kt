// Stand-in for the maker's volley fork: a request, its retry policy and the answer it gets.
package com.netflix.android.volley

abstract class Request<T>(@JvmField var url: String?) {
    enum class Priority { LOW, NORMAL, HIGH }

    /** The retry policy. */
    @JvmField var l: DefaultRetryPolicy? = null

    /** The body to post, or null for a GET. */
    open val body: ByteArray? get() = null

    abstract fun parse(data: ByteArray): T
    abstract fun deliverResponse(response: T)
    open fun deliverError(error: Exception) {}

    fun deliverData(data: ByteArray) = deliverResponse(parse(data))
}

class DefaultRetryPolicy(@JvmField val timeoutMs: Int, @JvmField val backoffMultiplier: Float)

class NetworkResponse(@JvmField val statusCode: Int, @JvmField val data: ByteArray)

class VolleyError(@JvmField val response: NetworkResponse?, cause: Throwable? = null) : Exception("${response?.statusCode}", cause)

interface Network {
    fun performRequest(request: Request<*>): NetworkResponse
}

interface Cache {
    fun get(key: String): ByteArray?
}

/** Delivers answers and errors on the looper of the handler it is given. */
class ExecutorDelivery(private val handler: android.os.Handler) {
    fun postResponse(request: Request<*>, data: ByteArray) {
        handler.post { request.deliverData(data) }
    }

    fun postError(request: Request<*>, error: Exception) {
        handler.post { request.deliverError(error) }
    }
}
