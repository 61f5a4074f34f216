package drm.license

import agents.AgentRegistryImpl
import android.content.Context
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.user.UserAgent
import config.AppSettings
import device.DeviceAgent
import drm.DrmAgent
import env.Environment
import env.Session
import kotlinx.coroutines.channels.Channel
import playback.PlaybackAgent
import reporting.StatusReporter
import service.ServiceManager
import java.net.URL
import java.util.UUID

interface ManagedAgent : DrmAgent {
    val agentName: String
}

/** The app's config: its context, the registry that owns it and the service agent with the server's base URL. */
class AppConfig(
    @JvmField val context: Context,
    @JvmField val owner: AgentRegistryImpl,
    @JvmField val stateHolder: AgentStateHolder,
) : Environment

class AgentStateHolder(@JvmField val agent: ServiceManager, val baseUrl: URL)

/** The licence client's settings, its sessions and the component that owns it. */
class LicenseManager(owner: Any) {
    @JvmField val config = AppSettings()
    @JvmField val sessions = Sessions(Session(UUID.randomUUID().toString()))
    private val components = Components(Component(owner))

    fun getComponents() = components

    class Components(private val primary: Component) {
        fun getPrimary() = primary
    }

    class Component(private val owner: Any) {
        fun getOwner() = owner
    }

    class Sessions(session: Session) {
        private val active = ActiveSession(session)
        fun getActive() = active
    }

    class ActiveSession(@JvmField val session: Session)
}

/** The MSL context a licence session is made from. */
class Strings(val playbackAgent: PlaybackAgent) {
    companion object {
        @JvmStatic
        fun decode(s: String): String = s
    }
}

class SessionSettings(
    val context: Context,
    val userAgent: UserAgent,
    val deviceAgent: DeviceAgent,
    val statusReporter: StatusReporter,
    val statusChannel: Channel<Status>,
)
