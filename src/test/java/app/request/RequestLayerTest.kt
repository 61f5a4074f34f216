/*
 * Tests the request layer against the local test server. It covers senders posting JSON and
 * returning the answer, and an error answer running its handler and being kept in the sender's
 * state. It also covers the key that overrides need, parsing the answer format, header fields
 * reaching the handler after sign-in, and a request context's need for a URL.
 */
package app.request

import client.ClientContext
import com.netflix.android.org.json.JSONException
import com.netflix.msl.MslErrorException
import com.netflix.msl.MslException
import core.MessageContext
import drm.license.LicenseManager
import errors.ClientError
import json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import store.PropertyStore
import support.HostTest
import java.net.URL
import java.util.Base64

class RequestLayerTest : HostTest() {
    /**
     * Sets the endpoint URL first, so the context built next points at the chosen server path.
     */
    private fun context(path: String): ClientContext {
        registry.appConfig.stateHolder.agent.endpoint.url = URL(server.baseUrl, path)
        return ClientContext(registry.appConfig, LicenseManager(registry))
    }

    @Test
    fun sendersPostTheJsonAndHandBackTheAnswer() {
        val sender = RequestSender(context("msl"))
        // The answer must carry back the posted value, whether sent to the configured endpoint or
        // to an explicit URL.
        assertEquals("v", sender.sendRequest(JsonObject().put("v", ""), emptyList<Any>()).getString(""))
        assertEquals(2, sender.sendRequestAt(URL(server.baseUrl, "msl").toString(), JsonObject().put(2, ""), emptyList<Any>()).getInt(""))
    }

    @Test
    fun anErrorAnswerRunsItsHandlerAndIsRecorded() {
        // A path ending in a code must make the server's answer an error carrying that internal
        // code, as the internalCode check shows.
        val sender = RequestSender(context("error/106046"))
        val error = assertThrows(MslErrorException::class.java) { sender.sendRequest(JsonObject().put("v", ""), emptyList<Any>()) }
        assertEquals(106046, error.a.internalCode)
        // The sender keeps the very exception it threw.
        assertSame(error, sender.state.error!!.error)
        // The handler for that code logs under its own tag, with a message starting with the code.
        assertTrue(ShadowLog.getLogs().any { it.tag == "Error106046Handler" && it.msg.startsWith("106046") })
    }

    @Test
    fun overridesNeedTheReferenceKey() {
        // Overrides must pass when the key is present or when there is no store, and fail with a
        // request error when a store is given but the key is missing.
        RequestSender.applyOverrides(JsonObject().put(1, ""), PropertyStore())
        RequestSender.applyOverrides(JsonObject(), null)
        val error = assertThrows(MslException::class.java) { RequestSender.applyOverrides(JsonObject(), PropertyStore()) }
        assertEquals(ClientError.REQUEST_ERROR, error.error)
    }

    @Test
    fun parsesAnAnswerInItsFormat() {
        val body = Base64.getEncoder().encodeToString("data".toByteArray())
        // The answer is an array: the first object holds the root, and the second holds the
        // headers, whose value is the base64 body.
        val parsed = RequestParser.parseResponse("""[{"":"root"},{"":{"":"$body"}}]""")
        assertEquals("root", parsed.root)
        assertEquals(mapOf("" to body), parsed.headers)
        assertEquals(520, parsed.status)
        assertArrayEquals("data".toByteArray(), parsed.data)
        // Text that isn't JSON, or a second object without the headers, must throw a
        // JSONException.
        assertThrows(JSONException::class.java) { RequestParser.parseResponse("not json") }
        assertThrows(JSONException::class.java) { RequestParser.parseResponse("""[{"":"root"},{}]""") }
    }

    @Test
    fun signInReadsTheAnswerAndHandsOnItsHeaderFields() {
        val context = context("msl")
        LoginRequester(context).sendJsonRequest(MessageContext(), "payload", null)
        // Header name case varies, so Content-Type is matched ignoring case.
        assertTrue(context.headerHandler.lastHeaders!!.keys.any { "Content-Type".equals(it, ignoreCase = true) })
    }

    @Test
    fun requestContextNeedsAUrlAndKnowsOnlyItsAnswers() {
        // A request context with no URL is rejected.
        assertThrows(IllegalArgumentException::class.java) { RequestContext(registry.appConfig, null, null, null, null, null) }
        // A new context must give no header fields for index 1.
        assertEquals(emptyMap<Any, Any>(), RequestContext(registry.appConfig, null, server.baseUrl, null, null, null).getHeaderFields(1))
    }
}
