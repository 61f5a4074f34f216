/*
 * Gives a JSONObject value semantics through one canonical string: the object is turned into
 * nested maps and lists, keys are sorted at every level and list items by string form, and equals
 * and hashCode use only that string. The string is built once at construction, so later edits to
 * json do not affect equality.
 */
package agent

import contract.JsonContract
import org.json.JSONArray
import org.json.JSONObject

class JsonWrapper(
    val json: JSONObject
) : JsonContract {
    val flattenedJson: String =
        formatMap(this.json.toMap())

    /**
     * Called again for every nested map; sorting by key here makes the text independent of the
     * order in which keys were inserted.
     */
    fun formatMap(map: Map<String, Any?>): String =
        map
            .toSortedMap()
            .entries
            .joinToString(
                separator = FlowEntry.decode(""),
                prefix = "",
                postfix = "",
                transform = { e ->
                    with(receiver = EntryFormatter(receiver = this@JsonWrapper)) {
                        formatEntry(
                            e = e
                        )
                    }
                }
            )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JsonWrapper

        // Two wrappers are equal when their canonical strings match, whatever the key insertion
        // order or list item order of their objects.
        return flattenedJson == other.flattenedJson
    }

    override fun hashCode(): Int {
        return flattenedJson.hashCode()
    }

    override fun toString(): String = FlowEntry.decode("") + flattenedJson + ')'

    companion object {
        // Arrays become lists of their values, nested objects become maps, JSONObject.NULL becomes null.
        private fun JSONObject.toMap(): LinkedHashMap<String, Any?> =
            this.keys()
                .asSequence()
                .associateTo(destination = LinkedHashMap<String, Any?>()) { key ->
                    key to when (val value = this[key]) {
                        is JSONArray ->
                            JSONObject((0 until value.length()).associate { index -> index.toString() to value[index] })
                                .toMap().values.toList()

                        is JSONObject -> value.toMap()
                        JSONObject.NULL -> null
                        else -> value
                    }
                }
    }
}
