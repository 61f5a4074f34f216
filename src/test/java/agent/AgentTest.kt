/*
 * Tests the agent layer on the host test base. It checks that the JSON wrapper reduces equal JSON
 * to one flattened form, and that start and a stop policy decide which agents are registered. It
 * also checks that the shared-flow agent keeps one flow per event and tracks live subscribers.
 */
package agent

import agents.AgentRegistryImpl
import contract.AgentEvent
import events.AgentEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import runtime.PolicyLevel
import runtime.RuntimeSettings
import support.HostTest

class AgentTest : HostTest() {
    @Test
    fun jsonWrapperFlattensToACanonicalForm() {
        // The same content as the next object, with keys, array elements and nested objects in a
        // different order; the wrapper must ignore both orders.
        val one = JsonWrapper(JSONObject("""{"b":[3,1,2],"a":{"y":"x","n":null},"c":[{"k":2},{"k":1}]}"""))
        val other = JsonWrapper(JSONObject("""{"c":[{"k":1},{"k":2}],"a":{"n":null,"y":"x"},"b":[2,3,1]}"""))
        assertEquals(one, other)
        assertEquals(one.hashCode(), other.hashCode())
        assertEquals(one.toString(), other.toString())
        // Keys are sorted and joined with no separators. a gives n=null then y=x, b's elements are
        // sorted to 123, and c's objects are sorted to k=1k=2.
        assertEquals("a=n=nully=xb=123c=k=1k=2", one.flattenedJson)
        // A changed value, or the same value under a changed key, must break equality.
        assertTrue(JsonWrapper(JSONObject("""{"a":[1]}""")) != JsonWrapper(JSONObject("""{"a":[2]}""")))
        assertTrue(JsonWrapper(JSONObject("""{"a":{"k":1}}""")) != JsonWrapper(JSONObject("""{"b":{"k":1}}""")))
        assertTrue(JsonWrapper(JSONObject("""{"a":[1]}""")) != JsonWrapper(JSONObject("""{"b":[1]}""")))
    }

    private fun sharedFlowAgent(registry: AgentRegistryImpl) = registry.getAgent(SharedFlowAgent::class.java) as SharedFlowAgent

    @Test
    fun startRegistersTheConfigAndAStopPolicyTakesItOut() {
        registry.start()
        // A default start leaves exactly one registered agent.
        assertEquals(1, registry.agents.size)
        // A policy that answers STOP must leave the same start with no agents.
        val stopping = AgentRegistryImpl(platform, server.baseUrl, RuntimeSettings { PolicyLevel.STOP })
        stopping.start()
        assertTrue(stopping.agents.isEmpty())
    }

    @Test
    fun sharedFlowGivesOneFlowPerEventAndTracksSubscribers() {
        val agent = sharedFlowAgent(registry)
        // Reads the private lazy state through the field that Kotlin generates for a by-lazy
        // property, named after the property plus $delegate.
        @Suppress("UNCHECKED_CAST")
        val state = (SharedFlowAgent::class.java.getDeclaredField("state\$delegate").apply { isAccessible = true }.get(agent) as Lazy<AgentState>).value
        val flow = agent.sharedFlow(AgentEvents.START)
        // Asking again for the same event must reuse the entry keyed by the event's hash code and
        // leave the map unchanged.
        val entry = state.flows.getValue(AgentEvents.START.hashCode())
        agent.sharedFlow(AgentEvents.START)
        assertEquals(mapOf(AgentEvents.START.hashCode() to entry), state.flows)
        // A new anonymous event gets a second entry.
        agent.sharedFlow(object : AgentEvent {})
        assertEquals(2, state.flows.size)
        // Collection runs on another thread, so both subscription checks are polled rather than
        // asserted at once.
        val collector = CoroutineScope(Dispatchers.Default).launch { flow.collect {} }
        waitFor { AgentEvents.START in state.subscribed }
        collector.cancel()
        waitFor { AgentEvents.START !in state.subscribed }
    }

    /**
     * Polls every 10 ms and fails once 5 seconds pass without the condition holding.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
