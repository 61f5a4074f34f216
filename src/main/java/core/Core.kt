package core

import agents.AgentRegistryImpl
import com.netflix.nfgsdk.internal.PlatformClientContext
import java.util.Base64

/** The plain base of the shared-flow agent: its context and configs, and the registry it belongs to. */
open class AgentBase(val context: PlatformClientContext, val configs: List<*>) {
    var owner: AgentRegistryImpl? = null
}

/** The context a message is exchanged in. */
class MessageContext

/** Decodes base64 text. */
class Decoder {
    fun decode(text: String): ByteArray = Base64.getMimeDecoder().decode(text)
}

object DecoderProvider {
    @JvmField val instance = Decoder()
}
