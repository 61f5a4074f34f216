/*
 * Turns DRM errors into error statuses. report logs the code and queues an error status on a
 * channel, and toStatus maps an exception's type to a status code.
 */
package reporting

import android.content.Context
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.Status
import com.netflix.msl.MslException
import drm.license.Strings
import kotlinx.coroutines.channels.Channel
import status.ErrorStatus
import java.io.IOException

interface StatusReporter

/** Reports the DRM agent's statuses to the registry's status channel. */
class DrmStatusReporter(private val statusChannel: Channel<Status>) : StatusReporter {
    fun report(statusCode: StatusCode, error: Throwable?) {
        Log.debug(Strings.decode(""), error, statusCode.name)
        // trySend doesn't suspend; if the channel can't take the status now, the status is
        // dropped.
        statusChannel.trySend(ErrorStatus(statusCode))
    }

    /**
     * MSL exceptions are matched first; any error that is neither MSL nor I/O counts as a DRM
     * failure.
     */
    fun toStatus(error: Throwable): ErrorStatus = ErrorStatus(
        when (error) {
            is MslException -> StatusCode.MSL_ERROR
            is IOException -> StatusCode.NETWORK_ERROR
            else -> StatusCode.DRM_FAILURE
        }
    )

    companion object {
        fun onSessionEstablished(context: Context) = Log.info(Strings.decode(""), context.packageName)
    }
}
