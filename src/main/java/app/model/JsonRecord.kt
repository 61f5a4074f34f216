package app.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Запись: ключ, значение JSON и необязательная отметка времени.
 */
@Serializable
data class JsonRecord(
    val key: String,
    val value: JsonElement,
    val timestamp: Long? = null,
)
