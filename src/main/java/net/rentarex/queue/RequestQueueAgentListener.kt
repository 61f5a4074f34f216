package net.rentarex.queue

import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.service.AgentReadyListener

/**
 * Sends the requests that were held back while the agent was not ready, and drops them if the agent failed.
 */
class RequestQueueAgentListener(private val requestManager: NetflixRequestManager) : AgentReadyListener {

	override fun onReady(agent: Agent) {
		for (request in requestManager.pendingRequests) {
			requestManager.enqueueRequest(request)
		}
	}

	override fun onFailed() {
		with(requestManager.pendingRequests) {
			synchronized(this) {
				this.clear()
			}
		}
	}

	companion object {
		@JvmStatic
		private var tMessage: String? = null

		@JvmStatic
		private var paramMessage: String? = null

		init {
			initStrings(false)
		}

		@JvmStatic
		fun initStrings(reload: Boolean) {
			if (reload) {
				initStrings(false)
			}
			paramMessage = NetflixNetwork.decode("")
			tMessage = NetflixNetwork.decode("")
		}
	}
}
