// Stand-in for the maker's event logger: writes each event to the Android log and keeps it.
package com.netflix.cl

class Logger {
    val events: MutableList<Any> = java.util.Collections.synchronizedList(ArrayList())

    fun logEvent(event: Any) {
        events.add(event)
        android.util.Log.i("cl", event.toString())
    }

    companion object {
        @JvmField val INSTANCE = Logger()
    }
}
