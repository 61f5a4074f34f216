package agents

import agent.AgentConfiguration
import agent.AgentRegistry
import agent.BaseAgent
import agent.SharedFlowAgent
import app.model.AgentConfig
import auth.AuthHelper
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.util.PrefsStore
import com.netflix.nfgsdk.internal.PlatformClientContext
import config.ClientConfigImpl
import device.DeviceAgent
import drm.license.AgentStateHolder
import drm.license.AppConfig
import drm.license.LicenseAgent
import events.EventAgentImpl
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import net.rentarex.queue.NetflixRequestManager
import playback.PlaybackAgent
import reporting.DrmStatusReporter
import runtime.ActiveRuntimeState
import runtime.RuntimeSettings
import service.ServiceManager
import java.net.URL

/**
 * The start: given the host's context and the server's base URL (every endpoint derives from it), creates the
 * agents, registers them by class and by name, and starts them with [start].
 */
class AgentRegistryImpl(
    platformContext: PlatformClientContext,
    baseUrl: URL,
    private val settings: RuntimeSettings? = null,
) : AgentRegistry {
    @JvmField val context = platformContext.getAndroidContext()

    val agentsByName = HashMap<String, Any>()

    /** Where the agents send their statuses. */
    val statusChannel = Channel<Status>(Channel.UNLIMITED)

    /** The configs of the running shared-flow agents. */
    val agents = ArrayList<AgentConfig>()

    /** The runtime's state: an [ActiveRuntimeState] once started. */
    val runtimeState = MutableStateFlow<Any?>(null)

    private val registered = ArrayList<Any>()

    val appConfig: AppConfig

    init {
        PrefsStore.putString(context, AuthHelper.BASE_URL_KEY, baseUrl.toString())
        val device = DeviceAgent(platformContext)
        val service = ServiceManager(platformContext, URL(baseUrl, "license"))
        val event = EventAgentImpl(platformContext)
        val playback = PlaybackAgent(platformContext)
        val basics = listOf(device, service, event, playback)
        appConfig = AppConfig(context, this, AgentStateHolder(service, baseUrl))
        basics.forEach(::register)
        val manager = NetflixRequestManager(platformContext, basics, ClientConfigImpl())
        val license = LicenseAgent(platformContext, DrmStatusReporter(statusChannel), basics)
        val sharedFlow = SharedFlowAgent(platformContext, basics, AgentConfiguration())
        register(manager)
        register(license)
        register(sharedFlow)
        // The names are hidden and may be alike: the playback agent's goes in last, so that it keeps its own.
        agentsByName[manager.getAgentName()] = manager
        agentsByName[license.agentName] = license
        agentsByName[sharedFlow.getAgentName()] = sharedFlow
        agentsByName[playback.agentName] = playback
    }

    private fun register(agent: Any) {
        registered.add(agent)
        if (agent is BaseAgent) agent.owner = this
        if (agent is core.AgentBase) agent.owner = this
    }

    fun getContext() = context

    override fun getAgent(type: Class<*>): Any? = registered.firstOrNull { type.isInstance(it) }

    /** Sets the runtime going, then starts each agent in turn. */
    fun start() {
        runtimeState.value = ActiveRuntimeState(this, settings)
        for (agent in registered) {
            if (agent is BaseAgent) agent.startWhenReady() else (agent as SharedFlowAgent).start()
        }
    }
}
