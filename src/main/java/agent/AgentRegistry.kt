package agent

interface AgentRegistry {
    /** The registered agent that is an instance of [type], or null. */
    fun getAgent(type: Class<*>): Any?
}
