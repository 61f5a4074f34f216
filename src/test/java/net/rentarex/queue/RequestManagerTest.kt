package net.rentarex.queue

import android.os.Looper
import android.preference.PreferenceManager
import com.netflix.android.volley.toolbox.ControlledInputStream
import com.netflix.mediaclient.service.msl.volley.MSLVolleyRequest
import com.netflix.mediaclient.service.webclient.volley.HttpsVolleyRequest
import com.netflix.mediaclient.servicemgr.NetflixDataRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import playback.PlaybackAgent
import support.HostTest

class RequestManagerTest : HostTest() {
    /**
     * The cast fails the test if the registry's request manager agent is some other
     * implementation.
     */
    private val manager by lazy { registry.getAgent(RequestManagerAgent::class.java) as NetflixRequestManager }

    @Test
    fun startLeavesARunningQueueWithTheBandwidthLimit() {
        // Before start there is no GraphQL repository, and asking for one throws.
        assertThrows(IllegalStateException::class.java) { manager.getGraphQLRepository() }
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(registry.context).edit().putInt("", 3).commit()
        registry.start()
        val queue = manager.requestQueue!!
        // After start, the cache dispatcher and every network dispatcher thread must be alive.
        assertTrue(queue.j!!.isAlive && queue.i.all { it!!.isAlive })
        assertNotNull(manager.getGraphQLRepository())
        // 500,000 divided by 8 gives 62,500 bytes a second as the stream's limit.
        assertEquals(500_000L / 8, ControlledInputStream.b)
        // The limit per 25 ms window is 62,500 × 25 / 1000, which is 1,562 bytes after integer
        // division.
        assertEquals(500_000L / 8 * 25 / 1000, ControlledInputStream.c)
    }

    @Test
    fun anHttpsRequestReachesTheServerAndItsAnswerIsDelivered() {
        registry.start()
        var answer: String? = null
        val request = object : HttpsVolleyRequest() {
            override val body = "hello".toByteArray()
            override fun deliverResponse(response: String) { answer = response }
        }
        assertTrue(manager.enqueueRequest(request))
        // The request is given a retry policy with a timeout of 10,000 ms.
        assertEquals(10000, request.l!!.timeoutMs)
        assertSame(registry.getAgent(PlaybackAgent::class.java), request.userAgent)
        val end = System.currentTimeMillis() + 10000
        // Robolectric's main looper does not run posted deliveries by itself, so the loop idles it
        // every 10 ms until the answer arrives or 10 s pass.
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("hello", answer)
    }

    @Test
    fun onlyMslAndHttpsRequestsAreTaken() {
        // A null request is refused with false and does not throw.
        assertFalse(manager.enqueueRequest(null))
        val other = object : NetflixDataRequest(null) { override fun deliverResponse(response: String) {} }
        assertThrows(IllegalStateException::class.java) { manager.enqueueRequest(other) }
    }

    @Test
    fun mslRequestsAreHeldUntilTheDrmAgentFailsAndThenDropped() {
        val request = object : MSLVolleyRequest(null) { override fun deliverResponse(response: String) {} }
        // Before start an MSL request is not sent and returns false.
        assertFalse(manager.enqueueRequest(request))
        assertEquals(listOf(request), manager.pendingRequests)
        registry.start()
        // After start the held request is gone from the pending list.
        assertTrue(manager.pendingRequests.isEmpty())
    }
}
