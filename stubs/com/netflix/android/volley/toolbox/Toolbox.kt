// Stand-in for the maker's volley fork: the network over an HTTP stack, the bandwidth-limited stream and the cache that keeps nothing.
package com.netflix.android.volley.toolbox

import com.netflix.android.volley.Cache
import com.netflix.android.volley.Network
import com.netflix.android.volley.NetworkResponse
import com.netflix.android.volley.Request
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

interface HttpStack {
    /** Opens the request's connection, its body sent. */
    fun performRequest(request: Request<*>): HttpURLConnection
}

open class BasicNetwork(private val stack: HttpStack) : Network {
    override fun performRequest(request: Request<*>): NetworkResponse {
        val connection = stack.performRequest(request)
        try {
            val code = connection.responseCode
            val stream = (if (code >= 400) connection.errorStream else connection.inputStream) ?: ByteArrayInputStream(ByteArray(0))
            val input = if (c && ControlledInputStream.b != -1L) ControlledInputStream(stream) else stream
            return NetworkResponse(code, input.use { it.readBytes() })
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** Whether answers are read through the bandwidth limit. */
        @JvmField var c = false
    }
}

/** Reads at most [c] bytes in each 25 ms, that is [b] bytes a second. */
class ControlledInputStream(input: InputStream) : FilterInputStream(input) {
    private var windowStart = System.nanoTime()
    private var used = 0L

    override fun read(): Int = super.read().also { if (it >= 0) account(1) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        super.read(buffer, offset, minOf(length.toLong(), maxOf(c, 1L)).toInt()).also { if (it > 0) account(it) }

    private fun account(count: Int) {
        used += count
        if (used < maxOf(c, 1L)) return
        val waitMs = 25 - (System.nanoTime() - windowStart) / 1_000_000
        if (waitMs > 0) Thread.sleep(waitMs)
        windowStart = System.nanoTime()
        used = 0
    }

    companion object {
        /** Bytes a second, -1 for no limit. */
        @JvmField var b = -1L
        /** Bytes in each 25 ms. */
        @JvmField var c = 0L
    }
}

class NoCache : Cache {
    override fun get(key: String): ByteArray? = null
}
