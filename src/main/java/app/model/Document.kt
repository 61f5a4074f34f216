package app.model

import kotlinx.serialization.Serializable

/**
 * Документ.
 */
@Serializable
data class Document(
    val section: Section,
    val title: String = "",
    val summary: String = "",
)
