package state

object SessionState {
    /** A session being set up, if any. */
    @Volatile var pendingSession: Any? = null
}
