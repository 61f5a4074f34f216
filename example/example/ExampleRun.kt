/*
 * Runs the full start inside a Robolectric test, with the server open only for the block. Agent
 * states are read as soon as start returns, with no wait, so an agent whose start ends later
 * prints as failed.
 */
package example

import agent.BaseAgent
import agents.AgentRegistryImpl
import org.robolectric.RuntimeEnvironment
import com.netflix.nfgsdk.internal.PlatformClientContext
import device.DeviceAgent
import drm.license.LicenseAgent
import events.EventAgentImpl
import net.rentarex.queue.NetflixRequestManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playback.PlaybackAgent
import service.ServiceManager
import standin.StandInServer

/** The host's part: wraps the app's Context, starts the stand-in server, starts the agents and prints their states. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // use closes the server when the block ends, even if a line inside throws.
        StandInServer().use { server ->
            val registry = AgentRegistryImpl(PlatformClientContext(RuntimeEnvironment.getApplication()), server.baseUrl)
            registry.start()
            val types = listOf(DeviceAgent::class.java, ServiceManager::class.java, EventAgentImpl::class.java,
                PlaybackAgent::class.java, NetflixRequestManager::class.java, LicenseAgent::class.java)
            for (type in types) {
                // getAgent gives the first registered instance of the type; a type with none gives
                // null, and the cast then throws.
                println("${type.simpleName}: ${if ((registry.getAgent(type) as BaseAgent).isReady) "ready" else "failed"}")
            }
            // The registry lists the configs of running shared-flow agents, so an empty list
            // prints as stopped.
            println("SharedFlowAgent: ${if (registry.agents.isEmpty()) "stopped" else "running"}")
        }
    }
}
