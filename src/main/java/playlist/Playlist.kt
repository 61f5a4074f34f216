package playlist

import callback.Callback
import data.Locator
import profile.UserProfile

/** A cached entry, with the id and age of its locator. */
class EntryRef(val owner: UserProfile?, val locator: Locator) {
    @JvmField val id = locator.id

    fun isNewerThan(other: EntryRef) = locator.time > other.locator.time

    override fun toString() = "EntryRef($locator)"
}

class Download(val locator: Locator, val entry: EntryRef?, val profile: UserProfile?) {
    @JvmField val id = entry?.id ?: -1L

    override fun toString() = "Download($locator, $id)"
}

data class PlaylistItem(
    val profile: UserProfile?,
    val locator: Locator,
    val entry: EntryRef?,
    val download: Download?,
    val callback: Callback?,
) {
    /** Whether it has its entry and its download. */
    fun isComplete() = entry != null && download != null

    /** Whether its locator names something. */
    fun isAvailable() = locator.text.isNotEmpty()
}
