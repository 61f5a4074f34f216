/*
 * Provides an agent that finishes its start at once with a success status. It hands out one
 * credential registry per user id, creating each one the first time that id is asked for.
 */
package playback

import agent.BaseAgent
import com.netflix.mediaclient.service.msl.MSLUserCredentialRegistry
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.nfgsdk.internal.PlatformClientContext
import drm.license.Strings
import status.AgentDescriptors

/** The playback agent, which is also the user agent: it keeps one credential registry per user. */
class PlaybackAgent(context: PlatformClientContext) : BaseAgent(context, emptyList<Any>()), UserAgent {
    val agentName = Strings.decode("")
    /**
     * Keyed by user id, with null as its own key for the no-argument lookup.
     */
    private val registries = HashMap<String?, MSLUserCredentialRegistry>()

    override fun startSession() = initCompleted(AgentDescriptors.success)

    /**
     * getOrPut runs under the map's lock, so two threads asking for one id get the same registry.
     */
    override fun getMSLUserCredentialRegistry(userId: String?): MSLUserCredentialRegistry =
        synchronized(registries) { registries.getOrPut(userId) { MSLUserCredentialRegistry(userId) } }

    override fun getMSLUserCredentialRegistry(): MSLUserCredentialRegistry = getMSLUserCredentialRegistry(null)
}
