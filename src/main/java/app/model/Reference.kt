package app.model

import m3.Topic

/**
 * Ссылка.
 */
data class Reference(
    val section: Topic,
    var label: String?,
    var timestamp: Long?,
)
