/*
 * An event agent with no dependencies: its start succeeds at once, and it reports the device
 * maker, model and SDK level as the context of its events. START is the one agent event declared
 * here.
 */
package events

import agent.BaseAgent
import android.os.Build
import com.netflix.mediaclient.service.Agent
import com.netflix.nfgsdk.internal.PlatformClientContext
import contract.AgentEvent
import status.AgentDescriptors

enum class AgentEvents : AgentEvent { START }

interface EventAgent : Agent

class EventAgentImpl(context: PlatformClientContext) : BaseAgent(context, emptyList<Any>()), EventAgent {
    override fun startSession() = initCompleted(AgentDescriptors.success)

    /** The device and system that events come from. */
    fun getContextInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.SDK_INT}"
}
