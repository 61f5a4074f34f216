package agent

import agents.AgentRegistryImpl
import android.content.Context
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.service.AgentReadyListener
import com.netflix.nfgsdk.internal.PlatformClientContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import status.ErrorStatus
import status.OutcomeStatus
import kotlin.coroutines.CoroutineContext

/**
 * The base of the agents: started once the agents it depends on are ready, it ends in [initCompleted],
 * ready or failed, and tells its listeners.
 */
abstract class BaseAgent(
    val platformContext: PlatformClientContext,
    private val dependencies: List<*>,
) : Agent, CoroutineScope {
    /** The registry the agent belongs to. */
    @JvmField var owner: AgentRegistryImpl? = null

    private val listeners = ArrayList<AgentReadyListener>()
    private var done = false

    @Volatile var isReady = false
        private set

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    val appContext: Context get() = platformContext.getAndroidContext()

    fun getAgentProvider(): AgentRegistryImpl = owner!!

    fun getAgentRegistry(): AgentRegistryImpl = getAgentProvider()

    abstract fun startSession()

    /** Runs [startSession] once every agent this one depends on is ready; fails if one of them fails. */
    fun startWhenReady() {
        val waiting = dependencies.filterIsInstance<BaseAgent>().firstOrNull { !it.isReady }
        if (waiting == null) {
            try {
                startSession()
            } catch (e: Throwable) {
                initCompleted(ErrorStatus(StatusCode.INIT_FAILED))
            }
            return
        }
        waiting.addListener(object : AgentReadyListener {
            override fun onReady(agent: Agent) = startWhenReady()
            override fun onFailed() = initCompleted(ErrorStatus(StatusCode.DEPENDENCY_FAILED))
        })
    }

    /** Ends the start: ready when the status code is not negative, else failed. */
    fun initCompleted(status: Status) {
        val ready = ((status as? OutcomeStatus)?.statusCode?.value ?: -1) >= 0
        val toTell = synchronized(listeners) {
            if (done) return
            done = true
            isReady = ready
            listeners.toList().also { listeners.clear() }
        }
        owner?.statusChannel?.trySend(status)
        toTell.forEach { tell(it) }
    }

    fun completeInit(status: Status) = initCompleted(status)

    /** Adds a listener; one added after the start ended hears its outcome at once. */
    fun addListener(listener: AgentReadyListener) {
        synchronized(listeners) {
            if (!done) {
                listeners.add(listener)
                return
            }
        }
        tell(listener)
    }

    private fun tell(listener: AgentReadyListener) = if (isReady) listener.onReady(this) else listener.onFailed()
}
