package message

import java.io.InputStream

open class MessageHeader

/** An error answer: its response code and the server's internal code. */
class ErrorResponseHeader(@JvmField val responseCode: ResponseCode, @JvmField val internalCode: Int) : MessageHeader() {
    enum class ResponseCode(private val value: Int) {
        CLIENT_ERROR(4), SERVER_ERROR(5);

        fun intValue() = value

        companion object {
            fun of(httpStatus: Int) = if (httpStatus >= 500) SERVER_ERROR else CLIENT_ERROR
        }
    }

    override fun toString() = "$responseCode $internalCode"
}

/** An answer: its header, and its body read from [source]. */
class MessageStream(@JvmField val header: MessageHeader, @JvmField val source: InputStream?) {
    fun read(buffer: ByteArray, offset: Int, length: Int): Int = source?.read(buffer, offset, length) ?: -1
}

class MessageResult(@JvmField val stream: MessageStream)
