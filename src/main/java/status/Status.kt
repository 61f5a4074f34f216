/*
 * Defines the status values that agents report. An outcome wraps a status code and prints the
 * code's name, and fixed instances name success and each licence error.
 */
package status

import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status

enum class FriendStatus { NA }

/** An agent's outcome: success when its code is not negative. */
open class OutcomeStatus(val statusCode: StatusCode) : Status {
    override fun toString() = statusCode.name
}

class ErrorStatus(statusCode: StatusCode) : OutcomeStatus(statusCode)

object AgentDescriptors {
    val success = OutcomeStatus(StatusCode.OK)
}

/**
 * Single shared instances, so callers can compare an outcome by identity, as the licence tests do
 * with assertSame.
 */
object LicenseOutcome {
    val SUCCESS = OutcomeStatus(StatusCode.OK)
    val ESN_MIGRATION_NO_NETWORK = ErrorStatus(StatusCode.ESN_MIGRATION_FAILED)
    val INIT_FAILED = ErrorStatus(StatusCode.INIT_FAILED)
    val RETRY_LIMIT_REACHED = ErrorStatus(StatusCode.RETRY_LIMIT_REACHED)
    val MSL_ERROR_207007 = ErrorStatus(StatusCode.g1)
    val MSL_ERROR_207004 = ErrorStatus(StatusCode.l1)
    val MSL_ERROR_204042 = ErrorStatus(StatusCode.n1)
}
