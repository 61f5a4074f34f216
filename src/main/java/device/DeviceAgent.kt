/*
 * An agent with no dependencies whose start succeeds at once. startWhenReady therefore marks it
 * ready as soon as it runs, and its identity joins the build's maker, model and fingerprint with
 * hyphens.
 */
package device

import agent.BaseAgent
import android.os.Build
import com.netflix.nfgsdk.internal.PlatformClientContext
import status.AgentDescriptors

class DeviceAgent(context: PlatformClientContext) : BaseAgent(context, emptyList<Any>()) {
    /** The device's identity. */
    val identity: String get() = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.FINGERPRINT}"

    override fun startSession() = initCompleted(AgentDescriptors.success)
}
