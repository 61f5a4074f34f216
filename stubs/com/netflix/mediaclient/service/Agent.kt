// Stand-in for the maker's agent types: an agent, and a listener told when it is ready or failed.
package com.netflix.mediaclient.service

interface Agent

interface AgentReadyListener {
    fun onReady(agent: Agent)
    fun onFailed()
}
