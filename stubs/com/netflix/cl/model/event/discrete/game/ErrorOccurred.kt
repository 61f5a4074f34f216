// Stand-in for the maker's error event.
package com.netflix.cl.model.event.discrete.game

import com.netflix.cl.model.ErrorDetails
import com.netflix.cl.model.game.ErrorType

data class ErrorOccurred(val parent: Long?, val type: ErrorType, val details: ErrorDetails, val additionalInfo: String?)
