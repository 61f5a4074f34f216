// Stand-ins for the maker's MSL exceptions.
package com.netflix.msl

import message.ErrorResponseHeader

open class MslException @JvmOverloads constructor(val error: Any?, message: String?, cause: Throwable? = null) : Exception(message, cause)

/** An error answer from the server; [a] is its header. */
class MslErrorException(@JvmField val a: ErrorResponseHeader) : MslException(a.responseCode, "${a.internalCode}")

class MslInternalException(message: String?, cause: Throwable?) : RuntimeException(message, cause)

class EsnMigrationFailedNoNetworkException(message: String?) : MslException(null, message)
