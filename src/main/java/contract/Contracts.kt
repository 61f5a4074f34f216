/*
 * Marker interfaces for JSON contracts and agent events, plus the two calls an agent contract
 * needs: start it and name it.
 */
package contract

interface JsonContract

interface AgentEvent

interface AgentContract {
    fun start()
    fun getAgentName(): String
}
