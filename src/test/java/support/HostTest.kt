package support

import agents.AgentRegistryImpl
import com.netflix.nfgsdk.internal.PlatformClientContext
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/** The host's part: the app's context, the stand-in server, and a registry (the start) on its URL. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val server = StandInServer()
    val platform by lazy { PlatformClientContext(RuntimeEnvironment.getApplication()) }
    val registry by lazy { AgentRegistryImpl(platform, server.baseUrl) }

    @After
    fun closeServer() = server.close()
}
