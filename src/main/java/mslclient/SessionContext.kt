package mslclient

import android.content.Context
import client.ClientContext
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.util.NetworkUtils
import com.netflix.mediaclient.util.PrefsStore
import com.netflix.msl.EsnMigrationFailedNoNetworkException
import drm.license.LicenseManager
import drm.license.SessionSettings
import drm.license.Strings
import json.JsonObject
import org.json.JSONObject
import java.util.Base64

/**
 * The licence session: a client context on the app's config, whose service agent points at the licence endpoint.
 * A device identity saved earlier that differs from the device's can't be migrated while offline.
 */
class SessionContext(mslContext: Strings, val settings: SessionSettings) :
    ClientContext(mslContext.playbackAgent.getAgentRegistry().appConfig, LicenseManager(mslContext.playbackAgent)) {
    val store = KeyContextStore(settings.context)

    init {
        val identity = settings.deviceAgent.identity
        val saved = PrefsStore.getString(settings.context, IDENTITY_KEY, null)
        if (saved != null && saved != identity && NetworkUtils.isOffline(settings.context)) {
            throw EsnMigrationFailedNoNetworkException(saved)
        }
        PrefsStore.putString(settings.context, IDENTITY_KEY, identity)
    }

    /** The licence request, carrying [data] base64 when there is some. */
    fun buildRequest(data: ByteArray?): JsonObject? {
        val request = JsonObject()
        if (data != null) request.put(Base64.getEncoder().encodeToString(data), Strings.decode(""))
        return request
    }

    fun onAttempt(attempt: Int) = Log.debug(Strings.decode(""), "$attempt")

    fun onAttemptsFailed(attempts: Int, e: Throwable) = Log.debug(Strings.decode(""), e, "$attempts")

    companion object {
        const val IDENTITY_KEY = "device_identity"
    }
}

/** The licence keys' contexts by key id, saved in the app's preferences. */
class KeyContextStore(private val context: Context) {
    val contextsById = LinkedHashMap<String, String>()
    val contexts: Collection<String> get() = contextsById.values

    init {
        val saved = JSONObject(PrefsStore.getString(context, KEYS_KEY, null) ?: "{}")
        saved.keys().forEach { contextsById[it] = saved.getString(it) }
    }

    fun getContext(keyId: String): String? = contextsById[keyId]

    fun save() = PrefsStore.putString(context, KEYS_KEY, JSONObject(contextsById as Map<*, *>).toString())

    fun clear() {
        contextsById.clear()
        save()
    }

    companion object {
        const val KEYS_KEY = "license_keys"
    }
}
