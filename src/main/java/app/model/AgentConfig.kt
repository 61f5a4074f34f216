package app.model

import agent.AgentConfiguration
import agent.AgentSource
import agent.FlowEntry
import agent.LogTagProvider
import runtime.ActiveRuntimeState

/** A running agent's config, as the runtime registry lists it. */
class AgentConfig(val source: Any, val configuration: AgentConfiguration) {
    /** Takes the config out of the runtime registry's agents. */
    fun stop() {
        val agents = ((source as AgentSource).state.value as ActiveRuntimeState).registry.agents
        synchronized(agents) { agents.remove(this) }
    }

    companion object {
        val logTagProvider = LogTagProvider { FlowEntry.decode("") }
    }
}
