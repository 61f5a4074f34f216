// Stand-ins for the maker's event model: an error's details.
package com.netflix.cl.model

data class ErrorDetails(val code: String?, val name: String?, val message: String?, val stackTrace: String?, val cause: String?)
