/*
 * Holds one request's options as an immutable value; each defaults to off, empty or zero.
 */
package query

import app.request.ResponseHeaderHandler

data class RequestQuery(
    val secure: Boolean = false,
    val context: Any? = null,
    val body: ByteArray? = null,
    val credentials: Any? = null,
    val encrypted: Boolean = false,
    val streaming: Boolean = false,
    val headerHandler: ResponseHeaderHandler? = null,
    val retry: Boolean = false,
    val timeout: Int = 0,
)
