package handler

import client.ClientContext
import com.netflix.mediaclient.Log
import message.ErrorResponseHeader

/** Handles an error answer by its internal code; these log the error with its code. */
abstract class ErrorHandler(val error: ErrorResponseHeader, val context: ClientContext) {
    open fun handle() = Log.error(javaClass.simpleName, "${error.internalCode} ${error.responseCode}")
}

class Error106030Handler(error: ErrorResponseHeader, context: ClientContext) : ErrorHandler(error, context)

class Error106046Handler(error: ErrorResponseHeader, context: ClientContext) : ErrorHandler(error, context)

class Error204055Handler(error: ErrorResponseHeader, context: ClientContext) : ErrorHandler(error, context)
