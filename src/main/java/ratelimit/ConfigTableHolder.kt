package ratelimit

/** Bandwidth limits by key, in bits a second (-1 for none); the entry's index comes from a preference. */
class ConfigTable(private val limits: List<Pair<String, Long>>) {
    class Entry(val key: String)

    class Config(val bandwidthLimit: Long)

    fun entryFor(index: Int) = Entry(limits.getOrElse(index) { limits[0] }.first)

    fun configFor(key: String) = Config(limits.first { it.first == key }.second)
}

object ConfigTableHolder {
    val table = ConfigTable(listOf("unlimited" to -1L, "high" to 8_000_000L, "medium" to 2_000_000L, "low" to 500_000L))
}
