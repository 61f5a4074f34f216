package app.model

import kotlinx.serialization.Serializable

/**
 * Секция: имя и список записей.
 */
@Serializable
data class Section(
    val name: String,
    val items: List<JsonRecord>,
)
