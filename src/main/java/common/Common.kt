package common

/** Growing delays for a bounded number of attempts. */
class Backoff(private val maxAttempts: Int = 5, private val firstDelayMillis: Long = 1000) {
    private var attempt = 0

    fun hasAttemptsLeft() = attempt < maxAttempts

    fun nextDelayMillis(): Long = firstDelayMillis shl attempt++
}

object KeyIds {
    @JvmStatic fun isValid(keyId: String?): Boolean = !keyId.isNullOrBlank()
}
