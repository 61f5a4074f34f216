/*
 * Builds a request query one option at a time. Each setter swaps the held immutable query for a
 * copy with one field changed, and build hands out the current copy.
 */
package msl.serial

import app.request.ResponseHeaderHandler
import query.RequestQuery

class RecordBuilder {
    /**
     * Starts from the query's defaults. A query already built stays as it was, because later
     * setters make new copies.
     */
    private var query = RequestQuery()

    fun secure(value: Boolean) = apply { query = query.copy(secure = value) }
    fun context(value: Any?) = apply { query = query.copy(context = value) }
    fun body(value: ByteArray?) = apply { query = query.copy(body = value) }
    fun credentials(value: Any?) = apply { query = query.copy(credentials = value) }
    fun encrypted(value: Boolean) = apply { query = query.copy(encrypted = value) }
    fun streaming(value: Boolean) = apply { query = query.copy(streaming = value) }
    fun headerHandler(value: ResponseHeaderHandler?) = apply { query = query.copy(headerHandler = value) }
    fun retry(value: Boolean) = apply { query = query.copy(retry = value) }
    fun timeout(value: Int) = apply { query = query.copy(timeout = value) }
    fun build() = query
}
