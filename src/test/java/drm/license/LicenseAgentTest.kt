/*
 * Tests the licence agent. It checks that the server's refusal ends the start in a logged failure,
 * and that a changed device identity fails while offline. It also checks that MSL error codes map
 * to fixed outcomes, and that the key store moves a context to a new key id and empties itself in
 * memory and in preferences.
 */
package drm.license

import agents.AgentRegistryImpl
import android.content.Context
import android.net.ConnectivityManager
import com.netflix.cl.Logger
import com.netflix.cl.model.event.discrete.game.ErrorOccurred
import com.netflix.mediaclient.StatusCode
import com.netflix.msl.MslErrorException
import com.netflix.msl.MslException
import com.netflix.mediaclient.util.PrefsStore
import drm.DrmAgent
import errors.DrmError
import message.ErrorResponseHeader
import mslclient.KeyContextStore
import mslclient.SessionContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import status.LicenseOutcome
import support.HostTest
import java.net.URL

class LicenseAgentTest : HostTest() {
    /**
     * Looked up lazily, on first use within a test.
     */
    private val agent by lazy { registry.getAgent(DrmAgent::class.java) as LicenseAgent }

    /**
     * The status code names of the logged ErrorOccurred events.
     */
    private fun loggedCodes() = Logger.INSTANCE.events.filterIsInstance<ErrorOccurred>().map { it.details.name }

    @Test
    fun theRefusedLicenceEndsTheStartInAFailureThatIsLogged() {
        // The logger is a shared singleton, so it is cleared before events left by other tests can
        // show up.
        Logger.INSTANCE.events.clear()
        registry.start()
        assertFalse(agent.isReady)
        // Exactly one error must be logged, for code g1, the code of the outcome MSL_ERROR_207007.
        assertEquals(listOf(StatusCode.g1.name), loggedCodes())
        // An error answer with no internal code is a failed exchange, not a licence.
        val uncoded = AgentRegistryImpl(platform, URL(server.baseUrl, "error/"))
        uncoded.start()
        assertFalse((uncoded.getAgent(DrmAgent::class.java) as LicenseAgent).isReady)
    }

    @Test
    fun aChangedDeviceIdentityCantMigrateOffline() {
        Logger.INSTANCE.events.clear()
        // With a different saved identity and no active network, SessionContext's init throws the
        // migration exception.
        PrefsStore.putString(registry.context, SessionContext.IDENTITY_KEY, "another device")
        shadowOf(registry.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        registry.start()
        assertEquals(listOf(StatusCode.ESN_MIGRATION_FAILED.name), loggedCodes())
    }

    @Test
    fun handleMslErrorGivesTheOutcomeOfItsCode() {
        // Wraps a client-error header carrying the given internal code.
        fun outcome(code: Int) = agent.handleMslError(MslErrorException(ErrorResponseHeader(ErrorResponseHeader.ResponseCode.CLIENT_ERROR, code)))
        assertSame(LicenseOutcome.MSL_ERROR_207007, outcome(207007))
        assertSame(LicenseOutcome.MSL_ERROR_204042, outcome(204042))
        // 207014 shares the outcome of 204042.
        assertSame(LicenseOutcome.MSL_ERROR_204042, outcome(207014))
        assertSame(LicenseOutcome.MSL_ERROR_207004, outcome(207004))
        // A code with no mapping gives null.
        assertNull(outcome(1))
    }

    @Test
    fun theKeyStoreRekeysAndFlushes() {
        registry.start()
        val store = agent.session.store
        // With nothing saved, a null id isn't cached, and rekeying must fail with KEY_NOT_FOUND.
        assertFalse(agent.hasCachedKey(null))
        assertEquals(DrmError.KEY_NOT_FOUND, assertThrows(MslException::class.java) { agent.rekey("new") }.error)
        // The old key id is the hidden "".
        store.contextsById[""] = "context"
        assertTrue(agent.hasCachedKey(""))
        // Rekeying moves the context to the new id and saves it, as a store read fresh from
        // preferences shows.
        agent.rekey("new")
        assertEquals(mapOf("new" to "context"), KeyContextStore(registry.context).contextsById)
        // Flushing empties both the live store and the saved copy.
        agent.flushStore()
        assertTrue(store.contexts.isEmpty() && KeyContextStore(registry.context).contexts.isEmpty())
    }
}
