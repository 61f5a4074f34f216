package runtime

import agents.AgentRegistryImpl

enum class PolicyLevel { DEFAULT, STOP }

fun interface RuntimePolicy {
    fun level(): PolicyLevel
}

class RuntimeSettings(val policy: RuntimePolicy?)

/** The runtime's state once set going: the registry and the settings it runs with. */
class ActiveRuntimeState(val registry: AgentRegistryImpl, val settings: RuntimeSettings?)
