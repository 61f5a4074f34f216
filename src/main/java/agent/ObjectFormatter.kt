/*
 * Formats one value for the canonical string: maps go back to formatMap, lists are sorted by
 * string form and formatted item by item recursively, and anything else uses its string form.
 */
package agent

internal class ObjectFormatter(
    private val receiver: JsonWrapper
) {

    fun formatValue(o: Any?): String =
        when (o) {
            is Map<*, *> ->
                @Suppress("UNCHECKED_CAST")
                receiver.formatMap(o as Map<String, Any?>)

            is List<*> ->
                o.sortedBy { it.toString() }
                    .joinToString(separator = FlowEntry.decode(""), prefix = "", postfix = "") { item -> formatValue(item) }

            else -> "$o"
        }
}
