/*
 * Turns one map entry into key=value text for JsonWrapper: nested maps go back to formatMap, while
 * list items are sorted by string form and formatted through ObjectFormatter, so reordering a
 * list's items leaves the text unchanged.
 */
package agent

internal class EntryFormatter(
    private val receiver: JsonWrapper
) {

    fun formatEntry(e: Map.Entry<String, Any?>): String =
        when (val value = e.value) {
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                "${e.key}=" + receiver.formatMap(value as Map<String, Any?>)
            }

            is List<*> ->
                "${e.key}=" + value.sortedBy { it.toString() }
                    .joinToString(separator = FlowEntry.decode(""), prefix = "", postfix = "") { item ->
                        with(receiver = ObjectFormatter(receiver = receiver)) {
                            formatValue(o = item)
                        }
                    }

            else -> "${e}"
        }
}
