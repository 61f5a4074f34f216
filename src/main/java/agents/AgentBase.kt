package agents

/** [agent.BaseAgent] under the name the DRM agent uses. */
typealias AgentBase = agent.BaseAgent
