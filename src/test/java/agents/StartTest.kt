/*
 * Tests starting the registry's agents. The DRM agent fails and tells its listeners, including
 * ones added after the failure. An agent that depends on a failed agent fails without running its
 * start, and a start that throws ends in failure.
 */
package agents

import agent.BaseAgent
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.service.AgentReadyListener
import device.DeviceAgent
import drm.DrmAgent
import drm.license.LicenseAgent
import net.rentarex.queue.NetflixRequestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import playback.PlaybackAgent
import service.ServiceManager
import status.OutcomeStatus
import support.HostTest

class StartTest : HostTest() {
    /**
     * Keeps the last callback heard, so a test can tell ready, failed or nothing yet (null).
     */
    private class Outcome : AgentReadyListener {
        var heard: String? = null
        override fun onReady(agent: Agent) { heard = "ready" }
        override fun onFailed() { heard = "failed" }
    }

    @Test
    fun startsTheAgentsAndTellsTheDrmAgentsListeners() {
        // Added before start; it must still hear the outcome.
        val beforeStart = Outcome()
        (registry.getAgent(DrmAgent::class.java) as BaseAgent).addListener(beforeStart)
        registry.start()
        // Each of these agents must be ready after start.
        for (type in listOf(DeviceAgent::class.java, ServiceManager::class.java, PlaybackAgent::class.java, NetflixRequestManager::class.java)) {
            assertTrue(type.simpleName, (registry.getAgent(type) as BaseAgent).isReady)
        }
        val drm = registry.getAgent(DrmAgent::class.java) as LicenseAgent
        // The DRM agent must end not ready, and the listener added earlier must have heard the
        // failure.
        assertFalse(drm.isReady)
        assertEquals("failed", beforeStart.heard)
        // A listener added after the failure hears it at once, on being added.
        val afterStart = Outcome()
        drm.addListener(afterStart)
        assertEquals("failed", afterStart.heard)
        // The playback agent holds the hidden name that the DRM agent looks both it and the user agent up by.
        assertSame(registry.getAgent(PlaybackAgent::class.java), registry.agentsByName[drm.agentName])
        // Drains the channel without blocking until tryReceive finds nothing, keeping each
        // status's code.
        val statuses = generateSequence { registry.statusChannel.tryReceive().getOrNull() }.map { (it as OutcomeStatus).statusCode }.toList()
        // Needs a success and at least one code below zero, the mark of a failure.
        assertTrue(statuses.toString(), StatusCode.OK in statuses && statuses.any { it.value < 0 })
    }

    @Test
    fun anAgentFailsWhenOneItDependsOnFails() {
        val drm = registry.getAgent(DrmAgent::class.java) as BaseAgent
        var started = false
        // An agent that lists the DRM agent as the one it depends on.
        val dependent = object : BaseAgent(platform, listOf(drm)) {
            override fun startSession() { started = true }
        }
        val outcome = Outcome()
        dependent.addListener(outcome)
        // The registry hasn't started, so the dependent waits and its listener has heard nothing.
        dependent.startWhenReady()
        assertEquals(null, outcome.heard)
        registry.start()
        // Once the DRM agent fails, the dependent's start body never runs and it reports failure.
        assertFalse(started)
        assertEquals("failed", outcome.heard)
    }

    @Test
    fun aStartThatThrowsFails() {
        val failing = object : BaseAgent(platform, emptyList<Any>()) {
            // startWhenReady must catch this throw and mark the agent failed; if it passed the
            // exception on, the test would fail.
            override fun startSession() = throw IllegalStateException()
        }
        failing.startWhenReady()
        assertFalse(failing.isReady)
        val outcome = Outcome()
        failing.addListener(outcome)
        assertEquals("failed", outcome.heard)
    }
}
