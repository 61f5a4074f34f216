package agent

/** [BaseAgent] under the name the Kotlin files use. */
typealias AgentBase = BaseAgent
