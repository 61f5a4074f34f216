/*
 * Runs the DRM license exchange over an MSL session. startSession builds a SessionContext, then
 * resumeSession either sends a license request at once or posts startTask to the main looper.
 * sendRequest sends a payload with up to four attempts and decodes a base64 license from the
 * response. It then handles any retry, error and server-time entries: it reschedules through a
 * coroutine delay plus mainHandler, recurses, or throws MslException. retryCount is shared by the
 * startSession path and every retry branch, and only ever grows here, so the five-retry limit
 * covers the agent's whole life. Init results go out through completeInit, and failures through
 * logError.
 */
package drm.license

import agents.AgentBase
import agents.AgentRegistryImpl
import app.request.RequestSender
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.netflix.cl.Logger
import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.event.discrete.game.ErrorOccurred
import com.netflix.cl.model.game.ErrorType
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.util.Base64Util
import com.netflix.mediaclient.util.MslErrorCodes
import com.netflix.mediaclient.util.PrefsStore
import com.netflix.mediaclient.util.ServerClock
import com.netflix.mediaclient.util.StringUtils
import com.netflix.msl.EsnMigrationFailedNoNetworkException
import com.netflix.msl.MslErrorException
import com.netflix.msl.MslException
import com.netflix.nfgsdk.internal.PlatformClientContext
import common.Backoff
import common.KeyIds
import device.DeviceAgent
import errors.DrmError
import events.EventAgent
import events.EventAgentImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mslclient.SessionContext
import playback.PlaybackAgent
import reporting.DrmStatusReporter
import reporting.StatusReporter
import services.ServiceAgent
import state.SessionState
import status.ErrorStatus
import status.LicenseOutcome
import status.OutcomeStatus

class LicenseAgent(
    context: PlatformClientContext,
    statusReporter: DrmStatusReporter,
    agents: List<Agent>
) : AgentBase(context, agents), ManagedAgent {

    companion object {
        /**
         * Each agent gets one Backoff, which only the error-code-2 branch of sendRequest consults
         * to space out retries.
         */
        private fun createBackoffTimer(): Backoff = Backoff()
    }

    /**
     * Assigned only when SessionContext construction succeeds in startSession, so every member
     * that reads it fails with UninitializedPropertyAccessException if init failed or never ran.
     */
    lateinit var session: SessionContext
    /**
     * Pre-incremented before each comparison with 5, so increments 1 through 5 are allowed and the
     * sixth is refused.
     */
    var retryCount = 0
    val statusReporter: StatusReporter = statusReporter
    /**
     * Scheduled retries are posted here, so startTask always runs on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val backoffTimer = createBackoffTimer()
    override val agentName = Strings.decode("")
    /**
     * Sends a request with no payload and retry=false, so any retry the response asks for is
     * scheduled again rather than recursed into. A Runnable has no caller to report to, so every
     * throwable is only logged.
     */
    val startTask = Runnable {
        try {
            sendRequest(null, null, false)
        } catch (e: Throwable) {
            Log.debug(Strings.decode(""), e, Strings.decode(""))
        }
    }

    /**
     * The registry lookups below are resolved on first access. ServiceAgent alone is typed
     * nullable, and the casts on the other three fail at that first access if the registry holds
     * something else.
     */
    val serviceAgent: Lazy<ServiceAgent?> = lazy {
        (getAgentRegistry() as AgentRegistryImpl).getAgent(ServiceAgent::class.java) as ServiceAgent?
    }
    val userAgent: Lazy<UserAgent> = lazy {
        (getAgentRegistry() as AgentRegistryImpl).agentsByName[Strings.decode("")] as UserAgent
    }
    val playbackAgent: Lazy<PlaybackAgent> = lazy {
        (getAgentRegistry() as AgentRegistryImpl).agentsByName[Strings.decode("")] as PlaybackAgent
    }
    val eventAgent: Lazy<EventAgent> = lazy {
        (getAgentRegistry() as AgentRegistryImpl).getAgent(EventAgent::class.java) as EventAgent
    }

    /**
     * Maps MSL error codes to outcomes and reports each one. 207007 reports g1 with no exception,
     * 204042 and 207014 both give MSL_ERROR_204042 with n1, and 207004 gives MSL_ERROR_207004 with
     * l1. Any other code returns null, which callers treat as non-fatal.
     */
    fun handleMslError(e: MslErrorException): ErrorStatus? {
        val error = e.a
        if (MslErrorCodes.matches(error, 207007)) {
            Log.debug(Strings.decode(""), Strings.decode(""))
            (statusReporter as DrmStatusReporter).report(StatusCode.g1, null)
            return LicenseOutcome.MSL_ERROR_207007
        }
        // Only codes other than 204042 and 207014 enter this block; those two skip it and reach
        // the shared n1 report below.
        if (!MslErrorCodes.matches(error, 204042) && !MslErrorCodes.matches(error, 207014)) {
            if (MslErrorCodes.matches(error, 207004)) {
                Log.debug(Strings.decode(""), Strings.decode(""))
                (statusReporter as DrmStatusReporter).report(StatusCode.l1, e)
                return LicenseOutcome.MSL_ERROR_207004
            }
            return null
        }
        Log.debug(Strings.decode(""), Strings.decode(""))
        (statusReporter as DrmStatusReporter).report(StatusCode.n1, e)
        return LicenseOutcome.MSL_ERROR_204042
    }

    /**
     * Sets up the session and always ends with exactly one completeInit call, whether the outcome
     * is success or failure.
     */
    override fun startSession() {
        Log.debug(Strings.decode(""), Strings.decode(""))
        val mslContext = Strings(playbackAgent.value)
        val settings = SessionSettings(
            appContext,
            userAgent.value,
            (getAgentRegistry() as AgentRegistryImpl).getAgent(DeviceAgent::class.java)!! as DeviceAgent,
            statusReporter,
            (getAgentRegistry() as AgentRegistryImpl).statusChannel
        )

        // SessionState.pendingSession is cleared only when construction succeeds; both failure
        // branches log the outcome with event context info and yield it as initStatus.
        val initStatus = try {
            session = SessionContext(mslContext, settings)
            SessionState.pendingSession = null
            LicenseOutcome.SUCCESS
        } catch (e: EsnMigrationFailedNoNetworkException) {
            Log.debug(Strings.decode(""), e, Strings.decode(""))
            val failure = LicenseOutcome.ESN_MIGRATION_NO_NETWORK
            logError(failure, (eventAgent.value as EventAgentImpl).getContextInfo(), e)
            failure
        } catch (e: Throwable) {
            Log.debug(Strings.decode(""), e, Strings.decode(""))
            val failure = LicenseOutcome.INIT_FAILED
            logError(failure, (eventAgent.value as EventAgentImpl).getContextInfo(), e)
            failure
        }

        // A negative status code means construction failed. The method stops here because session
        // was never assigned.
        if (initStatus.statusCode.value < 0) {
            Log.debug(Strings.decode(""), Strings.decode(""))
            completeInit(initStatus)
            return
        }

        try {
            resumeSession()
        } catch (e: MslErrorException) {
            // For 207003, more than five total retries yields RETRY_LIMIT_REACHED. Below that
            // limit handleMslError returns null for 207003, because it maps no such code, so init
            // goes on to success.
            val error = if (MslErrorCodes.matches(e.a, 207003)) {
                Log.debug(Strings.decode(""), Strings.decode(""))
                if (++retryCount > 5) {
                    val msg = Strings.decode("")
                    Log.error(Strings.decode(""), "$msg$retryCount${Strings.decode("")}")
                    LicenseOutcome.RETRY_LIMIT_REACHED
                } else {
                    handleMslError(e)
                }
            } else {
                handleMslError(e)
            }
            // A null result means the MSL error is tolerated, and control falls through to the
            // success path below.
            if (error != null) {
                logError(error, (eventAgent.value as EventAgentImpl).getContextInfo(), e)
                Log.debug(Strings.decode(""), Strings.decode(""))
                Log.debug(Strings.decode(""), Strings.decode(""))
                completeInit(error)
                return
            }
        } catch (e: Throwable) {
            // Any non-MSL failure is turned into a status by the reporter, and that status is both
            // logged and used to complete init.
            val error = (statusReporter as DrmStatusReporter).toStatus(e)
            Log.debugException(Strings.decode(""), e, "${Strings.decode("")}${error.statusCode}")
            logError(error, (eventAgent.value as EventAgentImpl).getContextInfo(), e)
            Log.debug(Strings.decode(""), Strings.decode(""))
            completeInit(error)
            return
        }

        // Reached only when resumeSession returned or threw a tolerated MSL error.
        DrmStatusReporter.onSessionEstablished(appContext)
        val success = LicenseOutcome.SUCCESS
        Log.debug(Strings.decode(""), Strings.decode(""))
        completeInit(success)
    }

    /**
     * The status must be an OutcomeStatus, or the cast throws. The error details carry the numeric
     * code as a string, the code name and the stack trace of e.
     */
    fun logError(status: Status, additionalInfo: String?, e: Throwable?) {
        val outcome = status as OutcomeStatus
        Logger.INSTANCE.logEvent(ErrorOccurred(
            null,
            ErrorType.drm,
            ErrorDetails(
                outcome.statusCode.value.toString(),
                outcome.statusCode.name,
                null,
                Log.getStackTraceString(e),
                null
            ),
            additionalInfo
        ))
    }

    /**
     * A null key returns false without touching session.
     */
    fun hasCachedKey(keyId: String?): Boolean {
        return if (keyId == null) {
            false
        } else {
            session.store.getContext(keyId) != null
        }
    }

    /**
     * Returns the decoded license bytes, or null when the response has none or decoding fails.
     * retry=true makes follow-up requests run inline on this thread; false schedules them on the
     * main thread.
     */
    @Throws(MslException::class)
    fun sendRequest(path: String?, data: ByteArray?, retry: Boolean): ByteArray? {
        // Both branches ask the session to build a request, one without a body. The !! throws if
        // the session returns null.
        val payload = if (data != null) {
            Log.debug(Strings.decode(""), Strings.decode(""))
            session.buildRequest(data)!!
        } else {
            Log.debug(Strings.decode(""), Strings.decode(""))
            session.buildRequest(null as ByteArray?)!!
        }

        val msg = "${Strings.decode("")}$path${Strings.decode("")}$payload"
        Log.debug(Strings.decode(""), msg)
        val startTime = SystemClock.elapsedRealtime()

        // Up to four attempts; the last failure is reported to the session and rethrown.
        val response = if (StringUtils.isNullOrEmpty(path)) {
            // An empty path uses sendRequest and any other path uses sendRequestAt; the two loops
            // are otherwise the same. Each attempt gets a new RequestSender and a zero-based
            // onAttempt index. On the fourth failure (attempt 3), onAttemptsFailed receives 4 and
            // the exception propagates.
            val mslSession = session
            val extras = emptyList<Nothing>()
            run attempts@{
                var attempt = 0
                while (attempt < 4) {
                    mslSession.onAttempt(attempt)
                    val request = RequestSender(mslSession)
                    try {
                        return@attempts request.sendRequest(payload, extras)
                    } catch (e: Throwable) {
                        if (attempt == 3) {
                            mslSession.onAttemptsFailed(attempt + 1, e)
                            throw e
                        }
                        attempt++
                    }
                }
                throw IllegalStateException(Strings.decode(""))
            }
        } else {
            val mslSession = session
            val extras = emptyList<Nothing>()
            run attempts@{
                var attempt = 0
                while (attempt < 4) {
                    mslSession.onAttempt(attempt)
                    val request = RequestSender(mslSession)
                    try {
                        return@attempts request.sendRequestAt(path, payload, extras)
                    } catch (e: Throwable) {
                        if (attempt == 3) {
                            mslSession.onAttemptsFailed(attempt + 1, e)
                            throw e
                        }
                        attempt++
                    }
                }
                throw IllegalStateException(Strings.decode(""))
            }
        }

        // The elapsed time covers every attempt, failed ones included, and is reused below for the
        // clock sync.
        val elapsed = SystemClock.elapsedRealtime() - startTime
        val responseInfo = "${Strings.decode("")}$elapsed${Strings.decode("")}"
        Log.debug(Strings.decode(""), responseInfo)
        Log.verbose(Strings.decode(""), "${Strings.decode("")}$response")

        var licenseData: ByteArray? = null

        // If the license object has an error field, its code is only logged and licenseData stays
        // null. A missing license string or a base64 decode failure also leaves it null.
        if (response.values.containsKey(Strings.decode(""))) {
            val license = response.getObject(Strings.decode(""))
            if (license.values.containsKey(Strings.decode(""))) {
                var errorCode = 0
                try {
                    // An unreadable code leaves errorCode at 0.
                    errorCode = license.getInt(Strings.decode(""))
                } catch (e: Exception) {
                    // ignore
                }
                Log.verbose(Strings.decode(""), Strings.decode(""), errorCode)
            } else {
                val encodedLicenseData = license.optString(Strings.decode(""), null as String?)
                if (encodedLicenseData == null) {
                    Log.error(Strings.decode(""), Strings.decode(""))
                } else {
                    Log.debug(Strings.decode(""), Strings.decode(""), encodedLicenseData)
                    try {
                        licenseData = Base64Util.decode(encodedLicenseData)
                    } catch (e: Throwable) {
                        Log.debug(Strings.decode(""), e, Strings.decode(""))
                    }
                }
            }
        }

        // Handles a retry entry in the response. Its seconds value is turned into milliseconds, so
        // 3 becomes a 3000 ms delay. A missing value stays -1, which gives -1000 and posts at
        // once. This branch returns early and skips the error and server-time handling; past five
        // retries it falls through.
        if (response.values.containsKey(Strings.decode(""))) {
            if (++retryCount <= 5) {
                val retryInfo = response.getObject(Strings.decode(""))
                var retryAfter = -1
                try {
                    retryAfter = retryInfo.getInt(Strings.decode(""))
                } catch (e: Exception) {
                    // ignore
                }
                val retryDelayMs = retryAfter * 1000

                if (retry) {
                    Log.debug(Strings.decode(""), Strings.decode(""))
                    // The inline retry's result is discarded; this call returns its own
                    // licenseData.
                    sendRequest(null, null, true)
                } else if (retryDelayMs > 0) {
                    Log.debug(Strings.decode(""), Strings.decode(""), retryDelayMs)
                    // Waits the server's delay off the main thread, then hands startTask to the
                    // main looper.
                    launch {
                        delay(retryDelayMs.toLong())
                        mainHandler.post(startTask)
                    }
                } else {
                    Log.info(Strings.decode(""), Strings.decode(""))
                    launch {
                        mainHandler.post(startTask)
                    }
                }

                Log.info(Strings.decode(""), Strings.decode(""))
                return licenseData
            }
            Log.verbose(Strings.decode(""), Strings.decode(""), 5, retryCount)
        }

        // Handles the error entry. Code 2 retries with backoff, code 7 retries with a new key id,
        // and code 13 is accepted. Every other code, a missing code, or a retry that could not run
        // ends in the fatal log and the thrown UNEXPECTED_RESPONSE.
        run checkError@{
            if (response.values.containsKey(Strings.decode(""))) {
                val error = response.getObject(Strings.decode(""))!!
                if (error.values.containsKey(Strings.decode(""))) {
                    when (error.getInt(Strings.decode(""))) {
                        2 -> {
                            val reason = Strings.decode("")
                            Log.debug(Strings.decode(""), Strings.decode(""))
                            // Needs both a retry budget and backoff attempts left. With
                            // retry=false the backoff delay is scheduled; with retry=true the next
                            // request runs inline with retry=false. If that inline request throws,
                            // control falls through to the throw.
                            if (++retryCount <= 5) {
                                if (backoffTimer.hasAttemptsLeft()) {
                                    val timeout = backoffTimer.nextDelayMillis()
                                    Log.verbose(Strings.decode(""), Strings.decode(""), retryCount, 5, timeout, reason)
                                    if (!retry) {
                                        launch {
                                            delay(timeout)
                                            mainHandler.post(startTask)
                                        }
                                        return@checkError
                                    }
                                    try {
                                        sendRequest(null, null, false)
                                        return@checkError
                                    } catch (e: Throwable) {
                                        Log.debug(
                                            Strings.decode(""),
                                            e,
                                            "${Strings.decode("")}$retryCount${Strings.decode("")}"
                                        )
                                    }
                                } else {
                                    Log.error(Strings.decode(""), "${Strings.decode("")}$retryCount${Strings.decode("")}")
                                }
                            } else {
                                Log.error(Strings.decode(""), "${Strings.decode("")}$retryCount${Strings.decode("")}")
                            }
                        }
                        7 -> {
                            Log.debug(Strings.decode(""), Strings.decode(""))
                            // A valid new key id is sent as the request path when retry is set,
                            // and both outcomes of that call return. Without retry, startTask is
                            // posted, and it sends no path. An invalid or missing key id falls
                            // through to the throw.
                            if (error.values.containsKey(Strings.decode(""))) {
                                val newKeyId = error.getString(Strings.decode(""))
                                if (KeyIds.isValid(newKeyId)) {
                                    if (retry) {
                                        try {
                                            sendRequest(newKeyId, null, true)
                                            return@checkError
                                        } catch (e: Throwable) {
                                            Log.debug(
                                                Strings.decode(""),
                                                e,
                                                "${Strings.decode("")}$newKeyId${Strings.decode("")}"
                                            )
                                            return@checkError
                                        }
                                    }
                                    launch {
                                        mainHandler.post(startTask)
                                    }
                                    return@checkError
                                }
                                Log.error(Strings.decode(""), "${Strings.decode("")}$newKeyId${Strings.decode("")}")
                            } else {
                                Log.error(Strings.decode(""), Strings.decode(""))
                            }
                        }
                        // Returning here skips the throw and lets the server-time sync below run.
                        13 -> {
                            Log.debug(Strings.decode(""), Strings.decode(""))
                            return@checkError
                        }
                    }
                } else {
                    Log.info(Strings.decode(""), Strings.decode(""))
                }
                Log.fatal(Strings.decode(""), Strings.decode(""), error)
                throw MslException(
                    DrmError.UNEXPECTED_RESPONSE,
                    String.format(Strings.decode(""), error)
                )
            }
        }

        // Server time: local clock plus half the round trip.
        if (response.values.containsKey(Strings.decode(""))) {
            // The server value is in seconds. For example, 1000 s with a 400 ms elapsed gives
            // 1000000 + 200 = 1000200 ms, and the integer division of elapsed drops any odd
            // millisecond. Both the server and local times are stored in preferences.
            val serverTimeSeconds = response.getLong(Strings.decode(""))
            val syncInfo = "${Strings.decode("")}$serverTimeSeconds${Strings.decode("")}$elapsed"
            Log.debug(Strings.decode(""), syncInfo)
            ServerClock.serverTime = elapsed / 2 + serverTimeSeconds * 1000
            ServerClock.localTime = System.currentTimeMillis()
            PrefsStore.putLong(appContext, Strings.decode(""), ServerClock.serverTime)
            PrefsStore.putLong(appContext, Strings.decode(""), ServerClock.localTime)

            if (Log.isDebugEnabled) {
                Log.debug(Strings.decode(""), Strings.decode(""), ServerClock.localTime, ServerClock.serverTime)
            }
        }

        return licenseData
    }

    /**
     * Moves the stored context for a fixed old key id to newKeyId under the store's lock and saves
     * it. If the old id is absent, KEY_NOT_FOUND is thrown and the map is left unchanged. Any
     * entry already under newKeyId is replaced.
     */
    @Throws(MslException::class)
    fun rekey(newKeyId: String) {
        val oldKeyId = Strings.decode("")
        val store = session.store
        synchronized(store) {
            if (newKeyId == null) {
                throw MslException(DrmError.KEY_ID_MISSING, Strings.decode(""))
            }
            val keys = store.contextsById.remove(oldKeyId)
                ?: throw MslException(
                    DrmError.KEY_NOT_FOUND,
                    "${Strings.decode("")}$oldKeyId"
                )
            store.contextsById[newKeyId] = keys
            store.save()
        }
    }

    /**
     * With an empty store, the request runs inline with retry=true, so its exceptions reach
     * startSession. Otherwise startTask is posted and this returns at once.
     */
    @Throws(MslException::class)
    fun resumeSession() {
        if (session.store.contexts.isEmpty()) {
            Log.debug(Strings.decode(""), Strings.decode(""))
            sendRequest(null, null, true)
        } else {
            Log.debug(Strings.decode(""), Strings.decode(""))
            launch {
                mainHandler.post(startTask)
            }
        }
    }

    /**
     * Clears every stored context while holding the session object's monitor; afterwards
     * resumeSession takes the inline request path.
     */
    fun flushStore() {
        val currentSession = session
        synchronized(currentSession) {
            currentSession.store.clear()
        }
    }
}
