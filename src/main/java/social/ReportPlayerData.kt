/*
 * Holds one player report: the reported id, a reason and two flags.
 */
package social

data class ReportPlayerData(
    val id: String,
    val reason: String,
    val optionIGH: Boolean,
    val optionIB: Boolean
) {
    // Hash and string form take the options before the reason.
    override fun hashCode(): Int {
        // Equal reports still hash equally, because the generated equals compares the same four
        // fields used here.
        var result = id.hashCode()
        result = result * 31 + optionIGH.hashCode()
        result = result * 31 + optionIB.hashCode()
        return result * 31 + reason.hashCode()
    }

    override fun toString(): String =
        "ReportPlayerData(id=$id, optionIGH=$optionIGH, optionIB=$optionIB, reason=$reason)"
}
