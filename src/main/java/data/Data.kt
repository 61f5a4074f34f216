package data

/** Names a cached entry as "id:time[:more]": its id, and when it was made in milliseconds. */
data class Locator(val text: String) {
    val id: Long get() = text.substringBefore(':').toLongOrNull() ?: -1L
    val time: Long get() = text.split(':').getOrNull(1)?.toLongOrNull() ?: 0L
}

/** Where the catalogue's locators come from. */
class ConfigSource {
    fun fromBytes(bytes: ByteArray) = Locator(String(bytes, Charsets.UTF_8))
}
