package text

object ListFormatter {
    /** Appends the list's items, comma-separated, and the closing character; returns the text. */
    @JvmStatic fun appendList(builder: StringBuilder, list: List<*>?, closingChar: Char): String =
        builder.append(list.orEmpty().joinToString(", ")).append(closingChar).toString()
}
