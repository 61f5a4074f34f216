/*
 * Hands out one shared flow per AgentEvent and registers the agent with the active runtime on
 * start. sharedFlow finds or creates the flow under a lock on the lazily built state, and each new
 * flow gets a coroutine in the state's IO scope that reports to the state when the flow gains its
 * first subscriber or loses its last. start adds the config to the runtime registry, stops it if
 * the policy level is STOP, then requests the START flow.
 */
package agent

import com.netflix.mediaclient.Log
import com.netflix.nfgsdk.internal.PlatformClientContext
import app.model.AgentConfig
import contract.AgentContract
import contract.AgentEvent
import core.AgentBase
import events.AgentEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import runtime.ActiveRuntimeState
import runtime.PolicyLevel

class SharedFlowAgent(
    context: PlatformClientContext,
    configs: List<*>,
    configuration: AgentConfiguration
) : AgentBase(context, configs),
    AgentContract {

    private val state by lazy {
        createState(
            source = AgentSource(agent = this),
            configuration = configuration
        )
    }

    fun sharedFlow(key: AgentEvent): SharedFlow<Any> {
        val agentState = state
        // The lock makes lookup and insert one step, so concurrent callers for one key get the
        // same flow.
        synchronized(agentState) {
            // Flows are keyed by hashCode, so two events with equal hash codes share a flow.
            val existing = agentState.flows[key.hashCode()]
            val flow: MutableSharedFlow<Any>
            if (existing != null) {
                Log.a(
                    AgentState.logTagProvider.getLogTag(),
                    FlowEntry.decode("") + key + FlowEntry.decode("")
                )
                flow = existing.flow
            } else {
                // One extra slot with DROP_OLDEST means emitters never suspend; a slow subscriber
                // loses the oldest buffered event instead.
                flow = MutableSharedFlow(
                    extraBufferCapacity = 1,
                    onBufferOverflow = BufferOverflow.DROP_OLDEST
                )
                // Watches whether the new flow has subscribers.
                val job = flow.subscriptionCount
                    .map { count -> count > 0 }
                    .distinctUntilChanged()
                    .onEach { hasSubscribers -> agentState.onSubscribersChanged(key, hasSubscribers) }
                    .launchIn(agentState.scope)
                agentState.flows.put(key.hashCode(), FlowEntry(key, flow, job))
                Log.a(
                    AgentState.logTagProvider.getLogTag(),
                    FlowEntry.decode("") + key.hashCode() + FlowEntry.decode("") + key + FlowEntry.decode("")
                )
            }
            return flow.asSharedFlow()
        }
    }

    override fun start() {
        Log.a(FlowEntry.decode(""), FlowEntry.decode("") + this.hashCode())
        Log.a(AgentConfig.logTagProvider.getLogTag(), FlowEntry.decode(""))
        // Both casts require the source to be an AgentSource whose state is an ActiveRuntimeState,
        // or start throws.
        val source = this.state.config.source as AgentSource
        val activeRuntimeState = source.state.value as ActiveRuntimeState
        val agents = activeRuntimeState.registry.agents
        synchronized(agents) { agents.add(this.state.config) }
        val policy = activeRuntimeState.settings?.policy
        // Missing settings or policy count as DEFAULT, which skips the stop below.
        val policyLevel = policy?.level() ?: PolicyLevel.DEFAULT
        if (policyLevel == PolicyLevel.STOP) {
            Log.a(
                AgentConfig.logTagProvider.getLogTag(),
                FlowEntry.decode("")
            )
            this.state.config.stop()
        }
        // Runs even after a stop, so the START flow and its subscriber watcher are created if
        // absent.
        sharedFlow(AgentEvents.START)
    }

    override fun getAgentName(): String = FlowEntry.decode("")

    companion object {

        private fun createState(
            source: AgentSource,
            configuration: AgentConfiguration
        ): AgentState = AgentState(
            source,
            configuration,
            CoroutineScope(Dispatchers.IO)
        )
    }
}
