/*
 * Turns a list of values into a titled document whose single section holds one JSON record per
 * value, keyed by its position as text.
 */
package app.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Builds a group's document: one section named for the group, a record per member. */
object DocumentFactory {
    fun create(groupName: String, members: List<Any>): Document =
        Document(
            section = Section(groupName, members.mapIndexed { index, member -> JsonRecord("$index", element(member)) }),
            title = groupName,
        )

    /**
     * Nulls, JSON elements, numbers and booleans keep their JSON kind, and anything else becomes
     * its toString as a JSON string. For example, members 1, true and an object give records "0":
     * 1, "1": true and "2": the object's text.
     */
    private fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
