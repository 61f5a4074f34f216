package agent

import app.model.AgentConfig
import contract.AgentEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

data class FlowEntry(val key: AgentEvent, val flow: MutableSharedFlow<Any>, val job: Job) {
    companion object {
        @JvmStatic
        fun decode(s: String): String = s
    }
}

/** The configuration handed to an agent and on to its state. */
class AgentConfiguration

fun interface LogTagProvider {
    fun getLogTag(): String
}

/** Reads the runtime's state through the registry that the agent belongs to. */
class AgentSource(val agent: core.AgentBase) {
    val state: StateFlow<Any?> get() = agent.owner!!.runtimeState
}

class AgentState(source: AgentSource, configuration: AgentConfiguration, val scope: CoroutineScope) {
    /** One flow per event, by the event's hash. */
    val flows = HashMap<Int, FlowEntry>()

    val config = AgentConfig(source, configuration)

    /** The events whose flows have subscribers. */
    val subscribed: MutableSet<AgentEvent> = ConcurrentHashMap.newKeySet()

    fun onSubscribersChanged(key: AgentEvent, hasSubscribers: Boolean) {
        if (hasSubscribers) subscribed.add(key) else subscribed.remove(key)
    }

    companion object {
        val logTagProvider = LogTagProvider { FlowEntry.decode("") }
    }
}
